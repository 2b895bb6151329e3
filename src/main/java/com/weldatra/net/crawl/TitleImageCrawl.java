/*
 * Fills in the title and profile image for member blogs in t_memberblog. run selects naver rows
 * whose picture is still the blank placeholder. For each row, getBlogTitleImg fetches the blog
 * pages with commons-httpclient and pulls the title and image URL out by regex. saveImg downloads
 * the image into a dated folder under a local root, and saveDb updates the row. Cyworld handling
 * also exists, where a tid read from the blog page replaces the stored id. setInfo must run first;
 * run frees the ResourceManager at the end, and errors are printed per step without stopping other
 * steps.
 */
package com.weldatra.net.crawl;

import com.weldatra.db.ResourceManager;
import com.weldatra.musiclog.MusiclogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.GetMethod;

public class TitleImageCrawl {
	ResourceManager resMgmt;
	String songListPath;
	int count = 0;
	
	public void setInfo(String dbPath, String songListPath) throws Exception{
		resMgmt = ResourceManager.newInstance("com.mysql.jdbc.Driver", dbPath);
		this.songListPath = songListPath;
	}
	
	String encodeImagePathAtParan(String blogUrl, String enc)
	{
		String encBlogUrl = "";
		int pos;
		try {
			if ((pos = blogUrl.lastIndexOf("/")) != -1)
				encBlogUrl = blogUrl.substring(0, pos) + "/" + URLEncoder.encode(blogUrl.substring(pos+1), enc);
		} catch (Exception e) {
			System.out.println("test:" + e.toString());
		}
		return encBlogUrl;
	}
	
	//blogid제목과이미지 저장
	public void saveDb(String vendor, String blogid, String oldBlogid, String blogtitle, String picture) throws Exception{
		
		// Matches on vendor and the old id, so blogid itself can be rewritten, as with a cyworld
		// tid. Errors are printed, not thrown.
		PreparedStatement pstmt = null;
		try{
			pstmt = resMgmt.prepareStatement("update t_memberblog set blogid = ? , blogtitle=?, picture =? where vendor = ? and blogid = ?");
			
			pstmt.setString(1, blogid);
			pstmt.setString(2, blogtitle);
			pstmt.setString(3, picture);
			pstmt.setString(4, vendor);
			pstmt.setString(5, oldBlogid);
			
			pstmt.executeUpdate();
		}catch(Exception e){
			System.out.println("save error" + e.toString());
		}
	}
	
	//blogid 이미지 저장
	String saveImg(String vendor, String blogId, String createdt, String imgUrl){
		
		// This placeholder is returned for a null URL, a non-200 status or any exception.
		String blogImg = "/Q/images/ml_blank.gif";
		if(imgUrl == null) return blogImg;
		
		String nowDate = "";
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		nowDate = sdf.format(cal.getTime());

		String path = "";

		// 이미지 저장.
		try {
			HttpClient httpclient = new HttpClient();
			String domain = "";
			
			// 싸이월드의 경우 Referer와 쿠키를 세팅해 주어야지만 이미지를 다운로드 받을수 있다.
			// 사이트 시작주소로 세팅하거나 True로 아무값이나 세팅하면 된다.
			if(vendor.equals("cyworld")) {
				// Captures the host part. If several matches occur, the last wins; with none, the
				// cookie domain stays "".
				Pattern p = Pattern.compile("http://([^\\/]*)/common/file_down.asp?");
				Matcher m = p.matcher(imgUrl);
				while (m.find()) {
					domain = m.group(1);
				}
				// Cookie named FILE with value "Referer=True", path "/", expiry -1 and secure set
				// to false.
				Cookie mycookie = new Cookie(domain, "FILE", "Referer=True", "/", -1, false);
				httpclient.getState().addCookie(mycookie);
			} else if (vendor.equals("naver")) {
				// 한글이 있을 경우 CHARSET를 같이 인자로 넘긴다.
				imgUrl = encodeImagePathAtParan(imgUrl, "euc-kr");
			}

			GetMethod getMethod = new GetMethod(imgUrl);
			// The compatibility policy governs how cookies in the client state are sent with this
			// request.
			getMethod.getParams().setCookiePolicy("compatibility");
			getMethod.setRequestHeader(new Header("Content-Type", "application/x-www-form-urlencoded; charset=euc-kr"));
			
			int statuscode = httpclient.executeMethod(getMethod);

			if (statuscode != 200) {
				System.out.println("이미지 저장 실패.");
			} else {

				String rootPath = "c:/data/img";
				// createdt comes from run's query as year/month/day joined by '/', so the folder
				// nests three levels deep.
				MusiclogUtil.makeDir(rootPath + "/" + createdt);

				// For blogId "abc" and vendor "naver" this is "/<createdt>/abc_naver.jpg", always
				// with a .jpg name whatever the image type.
				path = "/" + createdt + "/" + blogId + "_" + vendor + ".jpg";

				BufferedInputStream bis = new BufferedInputStream(getMethod
						.getResponseBodyAsStream());
				FileOutputStream fos = new FileOutputStream(rootPath + path);

				BufferedOutputStream bos = new BufferedOutputStream(fos);

				byte[] bytes = new byte[8192];
				// Copies the body in chunks of up to 8192 bytes until read returns -1.
				int count = bis.read(bytes);

				while (count != -1 && count <= 8192) {
					fos.write(bytes, 0, count);
					count = bis.read(bytes);
				}

				if (count != -1)
					fos.write(bytes, 0, count);
				
				fos.close();
				bis.close();

				getMethod.releaseConnection();

				// DB에는 원본 이미지 URL 대신 저장된 이미지의 정적 경로만 넣어준다.
				blogImg = "/Q/images/web/memberblog" + path;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return blogImg;
	}
	
	
	//각 블로그id로 블로그 제목과 이미지 url 가져오기.
	String[] getBlogTitleImg(String vendor, String blogId){
		// Returns a two-element array {title, imageUrl}. Either entry stays null when not found,
		// on an unsupported vendor or on an error.
		String blogTitle = "";
		String blogImgUrl = "";
		String[] titleImg = new String[2];
		String imgPattern = "";

		String url = "";
		String titleUrl = "";
		String result = "";
		HttpState initialState = null;
		Pattern titleP = null;
		Pattern imgP = null;

		try {
			if(vendor.equals("cyworld")) {
				url = "http://minihp.cyworld.nate.com/pims/main/pims_main4.asp?tid=" + blogId + "&urlstr=main";
				// On cyworld, group 1 is the color and group 2 is the title.
				titleP = Pattern.compile("\\<a href\\=\"\\/pims\\/main\\/pims\\_main4\\.asp\\?tid\\=" + blogId + "\\&urlstr\\=main\" style\\=\"font\\-size\\:16px\\; color\\:([^\\;]*)\\;\"\\>\\<b\\>([^\\<]*)\\<\\/b\\>");
				imgP = Pattern.compile("\\<img src\\='([^\\']*)' width\\='140' height\\='120' border\\='0' id\\='myphoto'");
			} else if(vendor.equals("naver")) {
				url = "http://blog.naver.com/" + blogId;
				titleUrl = "http://blog.naver.com/BlogMain.nhn?blogId=" + blogId;
				// Takes the page title text that comes before a fixed suffix in the title tag.
				titleP = Pattern.compile("\\<title\\>(.*)\\s+\\:\\:\\s+\ub124\uc774\ubc84\\s+\ube14\ub85c\uadf8\\<\\/title\\>");
				// The image URL is the argument of the imageZoom javascript link.
				imgP = Pattern.compile("\\<a href\\=\"javascript\\:imageZoom\\('([^\\']*)'\\)\\;\"\\>");
			} else {
				return titleImg;
			}

			HttpClient httpclient = new HttpClient();
			GetMethod getMethod = new GetMethod(url);
			int res = httpclient.executeMethod(getMethod);
			InputStream is = getMethod.getResponseBodyAsStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String data = "";
			StringBuffer sb = new StringBuffer();
			// Lines are joined without separators, so the regexes run over the page as one string.
			// The reader uses the platform default charset.
			while ((data = reader.readLine()) != null) {
				sb.append(data);
			}
			reader.close();
			getMethod.releaseConnection();

			result = sb.toString();

			// naver의 경우 이미지 정보는 BlogMain 페이지를 한 번 더 읽어서 얻는다.
			String resultNaver = "";
			// For naver, the title comes from the blog page and the image from the BlogMain page.
			if(vendor.equals("naver")) {
				httpclient = new HttpClient();
				getMethod = new GetMethod(titleUrl);
				res = httpclient.executeMethod(getMethod);
				is = getMethod.getResponseBodyAsStream();
				reader = new BufferedReader(new InputStreamReader(is));
				data = "";
				sb = new StringBuffer();
				while ((data = reader.readLine()) != null) {
					sb.append(data);
				}
				reader.close();
				getMethod.releaseConnection();

				resultNaver = sb.toString();				
			}

			// An empty first page returns both entries as null.
			if (result == null || result.equals("")) {
				return titleImg;
			}

			Matcher m = titleP.matcher(result);
			Matcher m2 = null;
			if(vendor.equals("naver")) {
				m2 = imgP.matcher(resultNaver);
			} else {
				m2 = imgP.matcher(result);
			}

			// When several matches occur, the last one is kept.
			while (m.find()) {
				// 싸이월드의 경우 BlogTitle이 group2위치에 있다.
				if(!vendor.equals("cyworld")) {
					titleImg[0] = m.group(1);
				} else {
					titleImg[0] = m.group(2);						
				}
			}

			while (m2.find()) {
				titleImg[1] = m2.group(1);						
			}

			return titleImg;
		} catch(Exception e){
			e.printStackTrace();
		}
		return titleImg;
	}
	
	//블로그 페이지에서 tid 값을 찾아 반환한다. 찾지 못하거나 오류가 나면 null
		public String getTidAtCyworld(String blogUrl, String vendor){
			
			// Returns the first tid= value on the page, up to the next '&'. Returns null if there
			// is none, if the page is empty or on an error.
			String result = null;
			
			try {
				HttpClient httpclient = new HttpClient();
				GetMethod getMethod = new GetMethod(blogUrl);
				int res = httpclient.executeMethod(getMethod);
				InputStream is = getMethod.getResponseBodyAsStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String data = "";
				StringBuffer sb = new StringBuffer();
				while ((data = reader.readLine()) != null) {
					sb.append(data);
				}
				reader.close();
				getMethod.releaseConnection();
				result = sb.toString();
				
				if (result == null || result.equals("")) {
					return null;
				}
				Pattern tidP = Pattern.compile("tid=([^\\&]*)");
				Matcher m = tidP.matcher(result);
				// The return inside the loop makes it act as a single check.
				while (m.find()) {
					return m.group(1); 
				}
			} catch (Exception e) {
				System.out.println(e);
			}

			return null;
		}
	
	
	public void run() throws Exception{
		Statement stmt = null;
		Connection conn = null;
		ResultSet rs = null;
		try {
			
			conn = resMgmt.getConnection();
			stmt = resMgmt.createStatement();
			// createdt is formatted as %Y/%m/%d for saveImg's folder.
			String query = "select blogurl, blogid, vendor, date_format(createdt,'%Y/%m/%d') as createdt  from t_memberblog where vendor in ('naver') and picture='/Q/images/ml_blank.gif' ";
			rs = stmt.executeQuery(query);
			// Attached so freeAllResources in the finally block also closes the result set.
			resMgmt.attachResource(rs);

			int i = 0;
			while (rs.next()) {
				System.out.println("====count : " + i++);
				String blogUrl = rs.getString("blogurl");
				String vendor = rs.getString("vendor");
				String blogid = rs.getString("blogid");
				// Keeps the stored id for saveDb's WHERE clause in case blogid is replaced.
				String oldBlogid = blogid;
				String createdt = rs.getString("createdt");
				
				//cyworld일경우 blogId대신 tid사용. vender확인
				if(vendor.equals("cyworld")){
					blogid = getTidAtCyworld(blogUrl, vendor);
				}
				// A null image URL makes saveImg return the placeholder, and saveDb writes it
				// back, so such rows match this query again on the next run.
				String[] titleImage = getBlogTitleImg(vendor, blogid);
				
				//image 크롤링
				String imageUrl = saveImg(vendor,blogid, createdt, titleImage[1]);
				
				//db에 저장.
				saveDb(vendor, blogid, oldBlogid, titleImage[0], imageUrl);
				
				System.out.println(">>>>>blogurl:" + blogUrl);
			}
		} catch (Exception e) {
			System.out.println(" caught a " + e.getClass()
					+ "\n with message: " + e.getMessage());
		} finally {
			try {
				resMgmt.freeAllResources();
			} catch (Exception ignored) {
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		TitleImageCrawl crawl = new TitleImageCrawl();
		// run does not read songListPath, so any value can be passed.
		crawl.setInfo("jdbc:mysql://db.example/appdb?user=DB_USER&password=DB_PASSWORD", "");
		crawl.run();
	}

}

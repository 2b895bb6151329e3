/*
 * Runs a repeating crawl over database rows. main reads a config XML for a database URL and a list
 * of table entries, and for each entry it creates an IDB by class name and passes it to run with
 * six settings. run walks the selected rows and picks a URL resolver by vendor. It fetches the
 * resolved page through the registered IReader and extracts text with the registered
 * IParserHandler, then saves the result or marks the row as an error. registerHelper must be
 * called before parse or run, and main never returns: it sleeps after each full pass and starts
 * again.
 */
package com.weldatra.musiclog;

import com.weldatra.util.XMLUtil;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MusiclogParser {

    private String tag;
	private IReader reader;
	private IParserHandler handler;

	
	/**
	 * Both fields are dereferenced by parse, so this must run before any parse or run call.
	 */
	public void registerHelper(IReader reader, IParserHandler handler) {
		this.reader = reader;
		this.handler = handler;
	}
	
	/**
	 * The stream of the resolved page and the start-tag markup go to the handler, whose result,
	 * possibly null, is returned unchanged.
	 */
	public MusiclogData parse(String url, String tag) throws Exception {
		InputStream is = reader.readStream(url); 
        return handler.parse(is, tag);
	}
	
	
	/**
	 * args must hold, in order, the database URL, the select, update and error-update SQL, the
	 * local file path and the public URL path; fewer than six elements throws before any row is
	 * read.
	 */
	public void run(IDB db, String[] args) throws Exception {
		
		// DB set
		db.setDB(args[0]);
		db.setQuery(args[1], args[2], args[3]);
		db.makePath(args[4], args[5]);
		
		IRealURLParser realNaver = null;
		IRealURLParser realDaum = null;
		realNaver = new NaverRealURL(new URLReader());
		realDaum = new DaumRealURL(new URLReader());
		
		db.select();
		try {
			// A failure while parsing or saving one row is caught inside the loop and recorded
			// with saveError, so the next row is still processed; an exception from next, getUrl,
			// getVendor or saveError itself ends the loop through the outer catch, and close still
			// runs.
			while (db.next()) {
				String url = db.getUrl();
				String vendor = db.getVendor();
				
				System.out.println("url: "+url);
				System.out.println("vendor: "+vendor);

				// Matching ignores case, so 'NAVER' also takes this branch. If the handler returns
				// null, data.getText() throws and the row is marked as an error by the catch
				// below.
				if (vendor != null && vendor.equalsIgnoreCase("naver")) {
					 try {
						 MusiclogData data = parse(realNaver.parse(1, url, new String[] {MusiclogUtil.NAVER_POST_PATTERN}), MusiclogUtil.NAVER_POST_STARTTAG);
						 System.out.println("data:"+data.getText());
						 db.save(data);
					 } catch (Exception e) {
						 db.saveError();
						 System.out.println(e.toString());
					 }
				} else if (vendor != null && vendor.equalsIgnoreCase("daum")) {
					realDaum = new DaumRealURL(new URLReader());
					try {
						 MusiclogData data = parse(realDaum.parse(1, url, new String[] {MusiclogUtil.DAUM_POST_PATTERN}), MusiclogUtil.DAUM_POST_STARTTAG);
						 System.out.println(data.getText());
						 db.save(data);
					 } catch (Exception e) {
						 db.saveError();
						 System.out.println(e.toString());
					 }
					 
				} else {
					// A null or unrecognised vendor is never fetched; the row is only marked as an
					// error.
					System.out.println("etc vendor");
					
					db.saveError();
				}
			}
		} catch (Exception ee) {
			System.out.println(ee);
		} finally {
			db.close();
		}
	}

	
	public static void main(String[] args) throws Exception {
		
		// arg[0] is config xml file , arg[1] is sleep time
		String configXml = args[0];
		
		// The second argument is in minutes, e.g. 5 gives 60*1000*5 = 300000 ms between passes;
		// the int product overflows for values above 35791.
		int sleepTime = 60*1000*Integer.parseInt(args[1]);
		
		// config file parse
		Document xmldoc = XMLUtil.parseFromFile(configXml);
		// Only the first dburl element is read, and that one value is shared by every table entry.
		String dburl = xmldoc.getDocumentElement().getElementsByTagName("dburl").item(0).getTextContent().trim();
		
		// MusiclogParser
		MusiclogParser parser = new MusiclogParser();
		parser.registerHelper(new URLReader(), new NekoHTMLHandler());
		
		// The config is parsed once, so later edits to the file are not picked up by the loop.
		NodeList tableNodeList = xmldoc.getDocumentElement().getElementsByTagName("table");
		
		while(true){
    		int len = tableNodeList.getLength();
    		
    		for (int i=0; i<len; i++) {
    			String className = XMLUtil.getTextValueOf(tableNodeList.item(i), "class").trim();
    			String foderName = XMLUtil.getTextValueOf(tableNodeList.item(i), "name").trim();
    			
    			System.out.println("======="+foderName+"("+className+")"+"<start>"+"=======");
    			
    			// The class must implement IDB and have a public no-argument constructor; a bad
    			// name throws out of main and stops the whole loop.
    			IDB db = (IDB)Class.forName(className).newInstance();
    			db.setReader(new URLReader());
    			
    			// The order of these six values must match the args indexes that run reads.
    			parser.run(db, new String[] {dburl,
    				XMLUtil.getTextValueOf(tableNodeList.item(i),"select").trim(),
    				XMLUtil.getTextValueOf(tableNodeList.item(i), "update").trim(),
    				XMLUtil.getTextValueOf(tableNodeList.item(i), "errorupdate").trim(),
    				XMLUtil.getTextValueOf(tableNodeList.item(i), "filepath").trim(),
    				XMLUtil.getTextValueOf(tableNodeList.item(i), "urlpath").trim()});
    			
    			System.out.println("======="+foderName+"("+className+")"+"  <end>"+"=======");
    		}
    		            
            Thread.sleep(sleepTime);
        }                
	}
}

/*
 * Picks a vendor-specific BlogHomeImp and runs one refresh of a blog inside a single database
 * transaction. setVendor and setBlogID may be called in either order, because setVendor pushes an
 * already stored ID into a newly created implementation. refreshBlog crawls the title, updates the
 * member-blog and music rows, and records a permit of Y, P or D both in the database and in
 * mPermit.
 */
package com.weldatra.blogsync;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class BlogHome {
	private String mVendor = "";
	private String mBlogID = "";
	private BlogHomeImp mBlogHomeImp = null;
	private String mPermit; // "Y", "P" or "D"
	
	
	public void setPermit(String permit) {
		this.mPermit = permit;
	}
	public String getPermit() {
		return mPermit;
	}
	
	public String getVendor() {
		return mVendor;
	}
	public void setVendor(String vendor) {
		
		// A new implementation is built only on the first call, on a vendor change, or when none
		// exists, so repeating the same vendor keeps the crawled title. Unknown vendors get the
		// base BlogHomeImp, whose vendor is "", so refreshBlog rejects them.
		if (mVendor.equals("") || !mVendor.equals(vendor) || mBlogHomeImp == null) {			 
			 mVendor = vendor;
		     if( vendor.equals("naver") ) {
		    	 mBlogHomeImp = new BlogNaverImp();
		     } else if( vendor.equals("cyworld") ) {
		    	 mBlogHomeImp = new BlogCyworldImp();
		     } else if( vendor.equals("paran") ) {
		    	 mBlogHomeImp = new BlogParanImp();
		     } else if( vendor.equals("daum") ) {
		    	 mBlogHomeImp = new BlogDaumplanetImp();
		     } else if( vendor.equals("daumblog") ) {
		    	 mBlogHomeImp = new BlogDaumblogImp();
			 } else {
				mBlogHomeImp = new BlogHomeImp();
			}
		}
		
		if (!mBlogID.equals(""))
			mBlogHomeImp.setBlogID(mBlogID);
		
		
	}
	public void setBlog(String vendor, String blogID) {
        setBlog(vendor, blogID, "Y");
    }
	public void setBlog(String vendor, String blogID, String permit) {
		setVendor(vendor);
		setBlogID(blogID);
        setPermit(permit);
	}
	public String getBlogID() {
		return mBlogID;
	}
	public void setBlogID(String blogID) {
		if(mBlogHomeImp != null) { 
			mBlogHomeImp.setBlogID(blogID);
			// A changed ID clears the cached title, so updateMemberBlog crawls again instead of
			// writing the previous blog's title.
			if(!mBlogID.equals(blogID))
				mBlogHomeImp.setBlogTitle("");
		}
		mBlogID = blogID;
	}
	public String getBlogTitle() {
		if(mBlogHomeImp != null)
			return mBlogHomeImp.getBlogTitle();
		else 
			return "";
	}
		
	// 리턴 값은 블로그가 유효하냐 아니냐를 100%로 판단하기에는 어렵다. 전체 프로세스를 거친후에 오류발생한 경우는
	// 나중에 다시 살펴볼 필요있음.
	public boolean refreshBlog( Connection conn) {
	    boolean retVal = true;
	    boolean oldAutoCommit = true;
		
	    // Without an implementation, or with the base one, nothing is written and false is
	    // returned.
	    if( mBlogHomeImp == null || mBlogHomeImp.getVendor().equals("")) {
	        return false;	        
	    }
	    
		try {
            // Auto-commit is switched off so that all writes of one refresh commit or roll back
            // together; finally restores the caller's setting.
            oldAutoCommit = conn.getAutoCommit();
   		    conn.setAutoCommit(false);
		   
			int retCode;
	
			// 정확한 블로그 식별을 위해서 insert시에 암호화된 키값을 빨리 알아내야 한다
			
			retCode = mBlogHomeImp.crawlingBlogTitle();
			
			// -1 means no home key was found and gives permit D; 0 means the crawl failed and
			// gives P. Both cases close the blog's open songs and commit before returning false.
			if ( retCode == -1 ) {
			    // permit D로 되지만 벤더가 커뮤니티 처럼 두개 이상의 블로그를 가진경우는 boolean을 리턴하지 않고
			    // 별도로 구분할 필요 있음.
			    mBlogHomeImp.updateOpenBgm(conn, "N");
			    mBlogHomeImp.updateBlogPermit(conn, "D");			    
			    conn.commit();
			    
			    mPermit = "D";			    
			    retVal = false;
			    
			} else if ( retCode == 0 ) {
			    // permit P			    
			    
			    mBlogHomeImp.updateOpenBgm(conn, "N");
			    mBlogHomeImp.updateBlogPermit(conn, "P");			    
			    conn.commit();
			    
			    mPermit = "P";
			    retVal = false;
			    			    			    
			} else {
				    
			    mBlogHomeImp.updateMemberBlog(conn);
			    
			    // The cyworld path keeps musicCount at 1 and so ends with permit Y. For daum,
			    // updateBgmList returns 0 both for an empty list and on failure, and either case
			    // gives P.
			    int musicCount = 1;
			    if(!mVendor.equals("cyworld")) {
			    	// Cyworld는 updateBgmList하는 부분이 없음.. 모듈의 리펙토링이 필요함.
			    	musicCount = mBlogHomeImp.updateBgmList(conn);
			    }
			    
			    // permit 결정
			    if ( musicCount > 0 ) {
				    mBlogHomeImp.updateBlogPermit(conn, "Y");
				    mPermit = "Y";
			    } else if ( musicCount == 0 ) {			    
				    // permit P			    
				    
				    mBlogHomeImp.updateBlogPermit(conn, "P");
				    mPermit = "P";
			    } else if (musicCount < 0 ) {			    
				    mBlogHomeImp.updateBlogPermit(conn, "D");
				    mPermit = "D";			    			    
			    }
			    
			    conn.commit();
			}
		
		
		} catch( Exception e) {						
		    // Any exception undoes this refresh's uncommitted writes, and the method returns
		    // false.
		    try { conn.rollback(); } catch( SQLException e2) {}		    
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			retVal = false;
			
		} finally {
		    try { conn.setAutoCommit(oldAutoCommit); } catch( SQLException e) {}
		}
		
		return retVal;
	}
		
		
	
	/**
	 * Manual run: connects through JDBC, taking the first argument as the URL when one is given,
	 * and refreshes one fixed cyworld blog.
	 */
	public static void main(String[] args) {
		String blogId = "21559057";
        String vendor = "cyworld";
		
		String strUrl = "jdbc:mysql://192.168.1.10/qbox?user=qbox&password=<DB_PASSWORD>";
		if (args.length > 0) strUrl = args[0];
		String dbDriver = "com.mysql.jdbc.Driver";
		Connection conn = null;
        
		try {		
			Class.forName(dbDriver).newInstance();
			conn = DriverManager.getConnection(strUrl);
		}catch(Exception e) {
	        System.out.println(" caught a " + e.getClass() +
                "\n with message: " + e.getMessage());       
	    }
		
		BlogHome blogHome = new BlogHome();
		blogHome.setVendor(vendor);
		blogHome.setBlogID(blogId);
		
		blogHome.refreshBlog(conn);
	}
	

}

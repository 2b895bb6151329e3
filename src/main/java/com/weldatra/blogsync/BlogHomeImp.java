/*
 * Holds a blog's vendor, ID and title, with default crawl methods that fetch nothing and the JDBC
 * writers shared by the vendor subclasses. Each writer matches rows by blog ID and vendor,
 * prepares its own statement, closes it in finally, and rethrows any failure as an Exception with
 * a "HomeImp." prefix. Commit control stays with the caller, so BlogHome.refreshBlog can group
 * several writers into one transaction.
 */
package com.weldatra.blogsync;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class BlogHomeImp {
    
	/**
	 * Stays "" here; subclasses set their vendor name, and BlogHome treats "" as no usable
	 * implementation.
	 */
	protected String mVendor = "";
	protected String mBlogID;
	protected String mBlogTitle = "";
		
	public BlogHomeImp() {
		mVendor = "";
		mBlogID = "";
		mBlogTitle = "";
	}
	
	public BlogHomeImp(String blogID) { 
		mVendor = "";
		mBlogID = blogID;
		mBlogTitle = "";
	}
	
	public void setBlogID(String blogID) {
		mBlogID = blogID;
	}
	
	public String getBlogID() {
	    return  mBlogID;	    
	}
	
	public String getVendor() {
		return mVendor;
	}
		
	public String getBlogTitle() {
		return mBlogTitle;
	}
	public void setBlogTitle(String blogTitle) {
	    mBlogTitle = blogTitle;
    }
	/**
	 * Default fetch returns "" without sending a request.
	 */
	public String executeHttpMethod(String url) throws Exception {
		return "";
	}
	/**
	 * Default result is 0, the failure code that BlogHome maps to permit P.
	 */
	public int crawlingBlogTitle() {
	    mBlogTitle = "";
		return 0;
	}
	
	/**
	 * Default reports no songs.
	 */
	public int updateBgmList(Connection conn) {
       
        return 0;
	}
	
	/**
	 * The title column is written only when the trimmed title has text, so a failed crawl never
	 * blanks a stored title; refreshdt is set either way.
	 */
	public void updateBlog(Connection conn) throws Exception {
         PreparedStatement pstmt  = null;
         
         try {
             if ( mBlogTitle.trim().length() > 0) {
                 pstmt  = conn.prepareStatement("UPDATE t_blog SET refreshdt=now(), blogTitle=? WHERE blogId=? and vendor=?");
                 pstmt.setString(1, mBlogTitle.trim());
                 pstmt.setString(2, mBlogID);
                 pstmt.setString(3, mVendor);
                 
             } else {
                 pstmt  = conn.prepareStatement("UPDATE t_blog SET refreshdt=now() WHERE blogId=? and vendor=?");
                 pstmt.setString(1, mBlogID);
                 pstmt.setString(2, mVendor);
            }
            pstmt.executeUpdate();
            
        } catch( Exception e) {
             throw new Exception("HomeImp.updateBlog :" + e.getMessage());
        } finally {
             try { if ( pstmt != null) pstmt.close();} catch(Exception e) {}           
        }    
     }
	public void updateBlogPermit(Connection conn, String permit) throws Exception {
		 PreparedStatement pstmt = null;
		 
		 try { 		
			     // Same rule as updateBlog: an empty trimmed title leaves blogTitle untouched,
			     // while permit and refreshdt are always set.
			     if ( mBlogTitle.trim().length() > 0) {
		            pstmt = conn.prepareStatement("UPDATE t_blog SET refreshdt=now(), blogTitle=?, permit=?  WHERE blogId=? and vendor=?");
	                
		            pstmt.setString(1, mBlogTitle.trim());
		            pstmt.setString(2, permit);
		            pstmt.setString(3, mBlogID);
		            pstmt.setString(4, mVendor);
		            
			     } else {
			    	pstmt = conn.prepareStatement("UPDATE t_blog SET refreshdt=now(), permit=? WHERE blogId=? and vendor=?");
	                
		            pstmt.setString(1, permit);
		            pstmt.setString(2, mBlogID);
		            pstmt.setString(3, mVendor);
				}
				
	            pstmt.executeUpdate();
			             
	            // The same permit is copied to every music row of the blog. A failure there
	            // surfaces with both prefixes, as "HomeImp.updateBlogPermit
	            // :HomeImp.updateBgmPermit :...".
	            updateBgmPermit(conn, permit);
			     
		  } catch( Exception e) {
		     throw new Exception("HomeImp.updateBlogPermit :" + e.getMessage());
		  } finally {
             try { if ( pstmt != null) pstmt.close();} catch(Exception e) {}
		  }    
	 }
	
	public void updateBgmPermit(Connection conn, String permit) throws Exception {
        PreparedStatement pstmt = null;
       
        try {  
            pstmt = conn.prepareStatement("UPDATE t_bgmlist SET permit=?  WHERE blogid=? and vendor=?");
            pstmt.setString(1, permit);
            pstmt.setString(2, mBlogID);
            pstmt.setString(3, mVendor);
            
            pstmt.executeUpdate();
                                
        } catch( Exception e) {
            throw new Exception("HomeImp.updateBgmPermit :" + e.getMessage());
        } finally {
            try { if ( pstmt != null) pstmt.close();} catch(Exception e) {}
        }  
     }

	public void updateMemberBlog(Connection conn) throws Exception {
        PreparedStatement pstmt = null;
        
        // An empty title triggers a crawl whose return code is ignored; if the title is still
        // empty, only refreshdt is updated below.
        if ( mBlogTitle.equals("") ) crawlingBlogTitle();

        try {
            if ( mBlogTitle.trim().length() > 0) {
                pstmt = conn.prepareStatement("UPDATE t_memberblog SET refreshdt=now(), blogTitle=? WHERE blogid=? and vendor=?");
                // Unlike the t_blog writers, this one stores the title untrimmed.
                pstmt.setString(1, mBlogTitle);
                pstmt.setString(2, mBlogID);
                pstmt.setString(3, mVendor);
             
                pstmt.executeUpdate();
             
            } else {
                pstmt  = conn.prepareStatement("UPDATE t_memberblog SET refreshdt=now() WHERE blogid=? and vendor=?");
                pstmt.setString(1, mBlogID);
                pstmt.setString(2, mVendor);
             
                pstmt.executeUpdate();
            }
        } catch( Exception e) {
            throw new Exception("HomeImp.updateMemberBlog :" + e.getMessage());
        } finally {
            try { if ( pstmt != null) pstmt.close();} catch(Exception e) {}
        }
        
    }
	public void updateOpenBgm(Connection conn, String isOpen) throws Exception {
         PreparedStatement pstmt = null;
         
         try {
             pstmt = conn.prepareStatement("UPDATE t_bgmlist SET isopen=? WHERE blogid=? and vendor=? and isopen=?");
                
            pstmt.setString(1, isOpen);
            pstmt.setString(2, mBlogID);
            pstmt.setString(3, mVendor);
            // Only rows in the opposite state change: "N" matches rows with isopen Y, and any
            // other value, such as "Y", matches rows with N.
            pstmt.setString(4, isOpen.equals("N") ? "Y" : "N"); // 반드시 일치하게 한다
            
            pstmt.executeUpdate();
                                
        } catch( Exception e) {
            throw new Exception("HomeImp.updateOpenBgm :" + e.getMessage());
        } finally {
            try { if ( pstmt != null) pstmt.close();} catch(Exception e) {}
        }
         
     }
	
	/**
	 * Default reports the service as available.
	 */
	public boolean checkingService() {
	    return true;
	}
}

/*
 * Holds one probe object per vendor, each built with a fixed blog ID. It answers whether a
 * vendor's site is in service by delegating to that object's checkingService. main runs the check
 * for five vendor names and prints each result.
 */
package com.weldatra.blogsync;

public class BlogState {
    private BlogHomeImp mBlogNaver     = null;
    private BlogHomeImp mBlogCyworld   = null;
    private BlogHomeImp mBlogParan     = null;  
    private BlogHomeImp mBlogDaumblog  = null;
    private BlogHomeImp mBlogDaumplanet    = null;
    
    public BlogState( ) { 
        mBlogNaver     = new BlogNaverImp("sampleuser");
        mBlogCyworld   = new BlogCyworldImp("10000000");
        mBlogParan     = new BlogParanImp("sampleblog");  
        mBlogDaumblog  = new BlogDaumblogImp("sampleblog");
        mBlogDaumplanet= new BlogDaumplanetImp("sampleblog");
    }

    /**
     * vendor must be non-null. "daum" is checked as "daumplanet", and an unrecognised name counts
     * as running without any check.
     */
    public boolean checkingSiteService( String vendor ) { 
        boolean isRunning = true;
        if( vendor.equals( "daum" ) ) { 
            vendor = "daumplanet";
        }
        if( vendor.equals( "naver" ) ) { 
            isRunning = mBlogNaver.checkingService(); 
        } else if( vendor.equals( "cyworld" ) ) { 
            isRunning = mBlogCyworld.checkingService();  
        } else if( vendor.equals( "daumblog" ) ) { 
            isRunning = mBlogDaumblog.checkingService();  
        } else if( vendor.equals( "daumplanet" ) ) { 
            isRunning = mBlogDaumplanet.checkingService();   
        } else if( vendor.equals( "paran" ) ) { 
            isRunning = mBlogParan.checkingService();
        } else { 
            isRunning = true;
        }     
        return isRunning;
    }
    
    public static void main(String[] args) {
        
        BlogState blogState = new BlogState( );

        String[] blogs = {  "naver", "cyworld","daumblog", "daum", "paran" };
        
        for( int i=0; i<blogs.length; i++ ) {
            boolean isRunning = blogState.checkingSiteService( blogs[i] );
            // A false result from the check is printed as "Checking.".
            System.out.println("Vendor <"+blogs[i]+"> is " + (( isRunning == true )?"Running.":"Checking.") );
        }
    }

}

/*
 * Sends a TrackBack ping as a URL-encoded form POST through Commons HttpClient. The constructor
 * only stores the receiving URL. Each send call builds a fresh client and PostMethod and stores
 * the TrackBack, then calls checkData, which validates the fields and adds them as form parameters
 * to that same PostMethod, so checkData depends on send setting both fields first. The whole
 * response body is read and printed, and success means status 200 plus the marker
 * "<error>0</error>" somewhere after the first character of the body.
 */
package com.weldatra.net.trackback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * TrackBack Client Class
 *
 */
public class TBClient {

    /**
     * Receiving endpoint, set once by the constructor; checkData rejects it when null.
     */
    private String trackbackURL;
    private TrackBack trackback;
    private HttpClient client;
    /**
     * Per-call request that checkData fills with parameters; send replaces it, along with client
     * and trackback, at the start of every call.
     */
    private PostMethod post;
    
    /**
     * TBClient 생성자 메소드
     * @param trackbackURL : TrackBack 수신 URL
     * @throws MalformedURLException
     */
    public TBClient(String trackbackURL) throws MalformedURLException {
        this.trackbackURL = trackbackURL;
    }

    /**
     * TrackBack 데이터가 올바른지 체크한다.
     * @throws TBException
     */    
    private void checkData() throws TBException {
        
        if (this.trackbackURL == null) {
            throw new TBException("trackback url은 필수");
        }
        
        // Fields are checked in order url, title, blog_name, and the first null one throws, after
        // earlier fields were already added to post; excerpt is optional and simply left out when
        // null.
        if (this.trackback.getUrl() == null) {
            throw new TBException("url은 필수");
        }
        post.addParameter("url", this.trackback.getUrl());
        
        if (this.trackback.getTitle() == null) {
            throw new TBException("제목은 필수");
        }
        post.addParameter("title", this.trackback.getTitle());
        
        if (this.trackback.getBlogname() == null) {
            throw new TBException("블로그이름은 필수");
        }
        post.addParameter("blog_name", this.trackback.getBlogname());
        
        if (this.trackback.getExcerpt() != null) {
            post.addParameter("excerpt", this.trackback.getExcerpt());
        }
        
    }
    
    /**
     * TrackBack Ping을 보낸다.
     * @param aTrackback : TrackBack 데이터
     * @param charset : TrackBack 송/수신 Charset
     * @return boolean : 성공(true), 실패(false)
     * @throws Exception
     */
    public boolean send(TrackBack aTrackback, String charset) throws Exception {
        
        client = new HttpClient();
        post = new PostMethod(trackbackURL);
        this.trackback = aTrackback;
        
        // Must come after post is created because it adds parameters to it; a TBException here
        // aborts before any request is sent.
        checkData();

        // A null charset yields a Content-Type with no charset parameter.
        if (charset == null) {
            post.setRequestHeader(new Header("Content-Type", "application/x-www-form-urlencoded;"));
        } else {
            post.setRequestHeader(new Header("Content-Type", "application/x-www-form-urlencoded; charset=" + charset));
        }
        
        int statuscode = client.executeMethod(post);
        // The body is read even when the status is not 200; readLine drops line breaks, so lines
        // are joined directly.
        BufferedReader reader = new BufferedReader(new InputStreamReader(post.getResponseBodyAsStream()));
        String data = null;
        StringBuffer sb = new StringBuffer();
        while((data = reader.readLine()) != null) {
            sb.append(data);
        }
        reader.close();
        
        System.out.println(sb.toString());

        // indexOf must be greater than 0, so a body such as "<?xml ...><error>0</error>" passes,
        // but a body that begins exactly with "<error>0</error>" gives index 0 and returns false.
        if ( statuscode == 200 && sb.toString().indexOf("<error>0</error>") > 0) {
            return true;
        } else {
            return false;
        }
    }

}

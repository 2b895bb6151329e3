/*
 * Crawls blogs outward from one starting blog id, saving each blog's background-music song list
 * through an IWriter and following the blog ids linked from each page. A HashSet of visited ids
 * stops revisits; readBlogid seeds it from the blogpath file, and each finished id is appended to
 * that file so a later run skips it. parseSong follows links by recursion, while
 * parseSongNotRecursive treats the blogs Vector as a work stack and spills ids to a side file once
 * the stack is past maxList. main seeds the stack with args[0], pops until it is empty, then
 * prints counts and closes all writers.
 */
package com.weldatra.net.crawl;

import com.weldatra.musiclog.DefaultRealURLParser;
import com.weldatra.musiclog.IReader;
import com.weldatra.musiclog.MusiclogUtil;
import com.weldatra.musiclog.URLReader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Vector;

public class DaumBlogSongCrawl extends DefaultRealURLParser {

	/**
	 * Visited blog ids. An id is added before its page is fetched, so a failed fetch is not
	 * retried in the same run.
	 */
	HashSet set;
	IWriter w;
	String blogpath;
	java.io.FileWriter bw;
	java.io.FileWriter nbw; // blogs 목록이 가득 차서 보류된 blog id들

	int blogCount = 0;
	int blogEndCount = 0;
	int parseCount = 0;
	int songCount = 0;
	/**
	 * Work stack for parseSongNotRecursive: main takes the last element, and the method removes it
	 * again.
	 */
	public Vector blogs = new Vector<String>();
	int maxList = 1000; // blogs Vector에 최대 1000개까지만 유지한다.
	
	public DaumBlogSongCrawl(IReader reader, IWriter w, String blogpath) throws Exception{
		super(reader);
		set = new HashSet();
		this.w = w;
		this.blogpath = blogpath;
		bw = new java.io.FileWriter(blogpath, true);
		nbw = new java.io.FileWriter(blogpath + "not", true); //목록에 넣지 못한 blog id만 저장함
	}

	/**
	 * Each pattern is run by parseBuffer over the blog page, and each result is crawled as a
	 * further blog id.
	 */
	public static String[] pattern = {
            "<li><a href=\"/(.*)\" class=\"d_12_504D4C\" target=\"_top\">",
            "<li><a href=\"/(.*)\" class=\"d_12_4F4E4A\" target=\"_top\">",
            "<li><a href=\"http://blog.daum.net/sampleuser/1000000\" class=\"d_12_4F4E4A\" target=\"_blank\">",
			"<li><a href=\"http://blog.daum.net/(.*)\" class=\"d_12_4F4E4A\" target=\"_top\">"
			};

	/**
	 * Captures the argument of the BlogBGMPlayList call, which is sent as bgmno to fetch the song
	 * list.
	 */
	String bgmpattern = "javascript:BlogBGMPlayList\\('(.*)'\\)";
	
	
	/**
	 * Loads every line of the blogpath file into set, so this must run before crawling for earlier
	 * visits to be skipped.
	 */
	public void readBlogid() throws Exception {
		FileReader r = new FileReader(blogpath);
		BufferedReader br = new BufferedReader(r);
		String line = null;
		while((line = br.readLine()) != null){
			set.add(line);
		}
		System.out.println("visited blog count : " + set.size());
		br.close();
	}
	
	public void close() throws Exception{
		w.close();
		bw.close();
		nbw.close();
	}
	
	public void printCount(){
		System.out.println("********************************");
		System.out.println("blog count : " + blogCount);
		System.out.println("song count : " + songCount);
		System.out.println("********************************");
	}
	
	public void parseSong(String blogid) throws Exception{
		
		// HashSet.add returns false for an id already present, which ends the call for duplicates,
		// including ids read from the file.
		if(!set.add(blogid)) return;
		blogCount++;
		

		System.out.println("(" + blogCount + ")blogid start: " + blogid);

		// The first match is the id used in the later URLs. With no match, the call ends before
		// the id is written to blogpath, although it stays in set.
		String[] rblogid = parse(MusiclogUtil.DAUM_URL + blogid, MusiclogUtil.DAUM_POST_PATTERN);
		
		if(rblogid.length == 0) return;
		
		StringBuffer sb = readData("http://blog.daum.net/_blog/blog.do?blogid=" + rblogid[0]);
		
		String[] bgmid = parseBuffer(sb, bgmpattern);
		
		if(bgmid != null && bgmid.length >0){
			StringBuffer songlist = readData("http://blog.daum.net/_blog/hdn/BgmPlay.do?blogid=" + rblogid[0] + "&bgmno=" + bgmid[0]);
			songCount++;
			System.out.println("(" + songCount + ")bgmid : " + bgmid[0]);
			System.out.println("songlist : " + songlist.toString());
			// Record format is resolvedId|givenId|songlist. This is the layout that
			// DaumBlogSongDBSaver splits on '|'.
			w.write(rblogid[0] + "|" + blogid  + "|" + songlist.toString());
			songlist = null;
			bgmid[0] = null;
			rblogid[0] = null;
		}
		rblogid = null;
		bgmid = null;
		
		
		// Recursion is depth-first, so this blog's id reaches blogpath only after every blog
		// reached through it has finished.
		int len = pattern.length;
		for(int i=0;i<len;i++){
			String[] nblogid = parseBuffer(sb, pattern[i]);
			int nblogidlen = nblogid.length;
			for(int j=0;j<nblogidlen;j++){
				parseSong(nblogid[j]);
			}
		}
		sb = null;
		bw.write(blogid + "\r\n");
		bw.flush();
		blogEndCount++;
		System.out.println("(" + blogEndCount + ")blogid end: " + blogid);
	}
	
	
	public void parseSongNotRecursive(String blogid) throws Exception{
		// Removes the first entry equal to blogid; main passes the last element, so one copy
		// leaves the stack per call.
		blogs.remove(blogid);
		System.out.println("(" + parseCount++ + ")parseCount   " + "(" + blogs.size() +")blogs.size");
		
		if(!set.add(blogid)) return;
		blogCount++;
		
		System.out.println("(" + blogCount + ")blogid start: " + blogid);

		String[] rblogid = parse(MusiclogUtil.DAUM_URL + blogid, MusiclogUtil.DAUM_POST_PATTERN);
		
		if(rblogid.length == 0) return;
		
		StringBuffer sb = readData("http://blog.daum.net/_blog/blog.do?blogid=" + rblogid[0]);
		
		String[] bgmid = parseBuffer(sb, bgmpattern);
		
		//save songlist
		if(bgmid != null && bgmid.length >0){
			StringBuffer songlist = readData("http://blog.daum.net/_blog/hdn/BgmPlay.do?blogid=" + rblogid[0] + "&bgmno=" + bgmid[0]);
			songCount++;
			System.out.println("(" + songCount + ")bgmid : " + bgmid[0]);
			System.out.println("songlist : " + songlist.toString());
			w.write(rblogid[0] + "|" + blogid  + "|" + songlist.toString());
			songlist = null;
			bgmid[0] = null;
			rblogid[0] = null;
		}
		rblogid = null;
		bgmid = null;
		
		
		int len = pattern.length;
		for(int i=0;i<len;i++){
			String[] nblogid = parseBuffer(sb, pattern[i]);
			int nblogidlen = nblogid.length;
			for(int j=0;j<nblogidlen;j++){
				
				//Vector의 size를 한정시킨다.
				if(blogs.size() > maxList) {				 
					nbw.write(nblogid[j] + "\r\n");
					nbw.flush();
				}else{
					blogs.add(nblogid[j]);
				}
			}
		}
		sb = null;
		// Unlike parseSong, the id is recorded as soon as this blog alone is done, before its
		// queued links are visited.
		bw.write(blogid + "\r\n");
		bw.flush();
		blogEndCount++;
		System.out.println("(" + blogEndCount + ")blogid end: " + blogid);
	}
	
	
	public static void main(String[] args) throws Exception {
		// args[0] is the start blog id, args[1] the song-list output file (this package's
		// FileWriter), and args[2] the visited-id file.
		DaumBlogSongCrawl crawl = new DaumBlogSongCrawl(new URLReader(),new FileWriter(args[1]), args[2]);
		String blogid = "";
		

		System.out.println("==========================start crawl     ==========================");
		System.out.println("==========================start readblogid==========================");
		
		// A failure here is only printed, so the crawl continues with an empty visited set.
		try{
			crawl.readBlogid();
		}catch(Exception e){
			System.out.println(" DaumBlogSongCrawl.readBlogid:" + e.toString());
		}
		
		System.out.println("==========================end   readblogid==========================");

		//blogs Vector에 blogid를 추가한다.
		crawl.blogs.add(args[0]);		

		// Ends when the stack is empty. Ids diverted to the "not" file stay uncrawled.
		while(crawl.blogs.size() > 0) 
			crawl.parseSongNotRecursive((String)crawl.blogs.lastElement());
	
		crawl.printCount();
		System.out.println("==========================end   crawl     ==========================");

		crawl.close();
	}
}

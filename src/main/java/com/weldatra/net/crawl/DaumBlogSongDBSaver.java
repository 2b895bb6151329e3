/*
 * Loads crawled song lists into MySQL. Each line of the song-list file is split on '|'; field 1 is
 * the blog id, and every field from index 4 on is a song written as artist;title;key. Each song is
 * upserted into t_daumblogbgmlist. setInfo must be called before run, and close frees the
 * ResourceManager afterwards.
 */
package com.weldatra.net.crawl;

import com.weldatra.db.ResourceManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.PreparedStatement;

public class DaumBlogSongDBSaver
{
	ResourceManager resMgmt;
	String songListPath;
	int count = 0;
	
	public void setInfo(String dbPath, String songListPath) throws Exception{
		resMgmt = ResourceManager.newInstance("com.mysql.jdbc.Driver", dbPath);
		this.songListPath = songListPath;
	}

	
	public void save(String data) throws Exception {
		if(data == null) return;
		data = data.trim();
		String[] group = data.split("\\|");
		
		PreparedStatement pstmt = null;
		// Fields 0 to 3 are skipped. For "a|b|c|d|X;Y;K", blog id is b, artist X, title Y, songkey
		// and orgkey K.
		for(int i=4;i<group.length;i++){
			String[] songlist = group[i].split(";");
			
			System.out.print("(" + count++ + ")");
			System.out.print("blogid: " + group[1]);
			// A song with fewer than two parts throws here; run catches it, prints "run error" and
			// moves to the next line.
			System.out.print(" artistname: " + songlist[0]);
			System.out.println(" songtitle: " + songlist[1]);
			
			for(int j=0;j<songlist.length;j++){
				try{
					// When the key already exists, only vendor, blogid, songtitle and artistname
					// are updated, so dt keeps its first insert time. A failed insert is printed,
					// and the loop goes on.
					pstmt = resMgmt.prepareStatement("INSERT INTO t_daumblogbgmlist(vendor, blogid, songtitle, artistname, songkey,orgkey, dt) values(?,?,?,?,?,?,now()) ON DUPLICATE KEY UPDATE vendor =?, blogid=?, songtitle=?,artistname=? ");
					pstmt.setString(1, "daumblog");
					pstmt.setString(2, group[1]);
					pstmt.setString(3, songlist[1]);
					pstmt.setString(4, songlist[0]);
					pstmt.setString(5, songlist[2]);
					pstmt.setString(6, songlist[2]);
					
					pstmt.setString(7, "daumblog");
					pstmt.setString(8, group[1]);
					pstmt.setString(9, songlist[1]);
					pstmt.setString(10, songlist[0]);
					
					pstmt.executeUpdate();
				}catch(Exception e){
					System.out.println("save error" + e.toString());
				}
			}
		}
	}
	
	public void close(){
		try{
			if(resMgmt != null)
			resMgmt.freeAllResources();
		}catch(Exception e){}
	}
	
	
	public void run() throws Exception{
		FileReader r = new FileReader(songListPath);
		BufferedReader br = new BufferedReader(r);
		String line = null;
		while((line = br.readLine()) != null){
			// Errors are handled per line, so one bad line does not stop the load.
			try{
				save(line);
			}catch(Exception e){
				System.out.println("run error");
			}
		}
		br.close();
	}
	
	/**
	 * args[0] is the JDBC URL and args[1] is the song-list file.
	 */
	public static void main(String[] args) throws Exception {
		
		DaumBlogSongDBSaver saver = new DaumBlogSongDBSaver();
		saver.setInfo(args[0], args[1]);
		saver.run();
		saver.close();
		
	}
}

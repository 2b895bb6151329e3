/*
 * Runs forever as a standalone job that reads database settings and an image base from an XML
 * config, then periodically queries the database and writes two XML files into outputDir. main
 * takes its settings from the arguments and the config, then loops: it reconnects whenever the
 * connection is null or closed, and shares one lazily created Statement between the two builders.
 * Roughly every ten seconds makeListenerCurrentPlay writes an Atom feed of each member's latest
 * track, and hourly makePopularTag writes the most used tags. Both builders hand their text to
 * dumpToFile, which encodes it with encodingCharSet.
 */
package com.weldatra.siren;

import com.weldatra.util.XMLUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SirenStat {
	/**
	 * Charset used to encode the written files; the third command-line argument replaces it.
	 */
	String encodingCharSet = "euc-kr";
	String dbmsName = "MySQL";
	String dbDriver = "com.mysql.jdbc.Driver";
	String dbURL = "jdbc:mysql://localhost/qboxsv";
	String dbUser = "qboxsv";
	String dbPass = "";
	String imageURL = "http://media.example";
	
	/**
	 * Prefix for generated files; the builders append "/listener.xml" or "/populartag.xml" to it,
	 * and the second argument replaces it.
	 */
	String outputDir = "D:\\RawProject\\WSiren\\project\\WebContent\\sandbox\\";
	
	public static void main(String[] args) {
		String strConf = "D:\\RawProject\\QBoxLib\\project\\src\\sirenstat.xml";

		try {
			SirenStat sirenStat = new SirenStat();
			// Arguments are positional (config path, output dir, charset), and any that are absent
			// keep their defaults.
			if( args.length>0 )
				strConf = args[0];
			if( args.length>1 )
				sirenStat.outputDir = args[1];				
			if( args.length>2 )
				sirenStat.encodingCharSet = args[2];
			
			System.out.println("Target dir : "+sirenStat.outputDir);
			
			Document xmldoc = XMLUtil.parseFromFile(strConf);
			Element rootElement = xmldoc.getDocumentElement();
	        NodeList nodeList = rootElement.getElementsByTagName("Connection");
	        // Only the first Connection element is read; without one, the field defaults stay in
	        // force.
	        if( nodeList.getLength()>0 )
	            sirenStat.getConnectionData(nodeList.item(0));

	        String imageURL = XMLUtil.getTextValueOf(rootElement, "ImageURL");
	        // A missing or whitespace-only ImageURL falls back to the default base.
	        if( imageURL==null || imageURL.trim().length()==0 )
	        	imageURL = "http://media.example";
	        sirenStat.imageURL = imageURL;
	        		        
	        // Starting at 0 makes both interval checks true on the first pass, so both files are
	        // produced at once.
	        long tenSecondTimeStamp = 0;
	        long halfMinTimeStamp = 0;
	        long minTimeStamp = 0;
	        long hourTimeStamp = 0;
			// connection and statement are reused across iterations until the connection closes
			Connection conn = null;
			Statement stmt = null;
			while(true) {
	    		try {
	    			System.out.println("Connect to db");
	    			if( conn==null || conn.isClosed() ) {
	    				// The old statement belongs to the closed connection, so it is dropped and
	    				// recreated on the new one.
	    				try { if( stmt!=null )stmt.close(); }catch(Exception e) {}
	    				stmt = null;
	    				// getConnection returns null on failure; the later createStatement then
	    				// throws, the inner catch logs it, and the next pass retries.
	    				conn = sirenStat.getConnection();
	    			}
	    					    		
	    			long nowTimeStamp = System.currentTimeMillis();
	    			// With the two-second sleep the real spacing is about 12 s: after a run at t=0
	    			// the passes at 2, 4 … 10 s fail the strict test (10000 > 10000 is false), and
	    			// the pass at 12 s succeeds.
	    			if( nowTimeStamp-tenSecondTimeStamp>1000*10 ){
	    				System.out.println("..PER 10 SECONDS CONTENTS");
	    				// The timestamp is set before any work, so a failed run still waits a full
	    				// interval before retrying.
	    				tenSecondTimeStamp = nowTimeStamp;
	    				if( stmt==null ) stmt = conn.createStatement();
		    			System.out.println("....make Listener_Curent_Play");
		    			sirenStat.makeListenerCurrentPlay(stmt);
	    			}
	    			
	    			if( nowTimeStamp-hourTimeStamp>1000*60*60 ) {
	    				System.out.println("..PER HOUR CONTENTS");
	    				hourTimeStamp = nowTimeStamp; 
	    				if( stmt==null ) stmt = conn.createStatement();
		    			System.out.println("....make popular tag");
	    				sirenStat.makePopularTag(stmt);
	    			}
	    		}catch(Exception e) {
	    			e.printStackTrace();
	    		}	    		
	    		sirenStat.logOut("... Sleep" );
	            try { Thread.sleep(2000); } catch (Exception e) {}	    		
			}
        } catch (Exception e) {
            System.out.println(" caught a " + e.getClass() + " with message: " + e.getMessage());
        }    	
    }

    public void logOut(String message) {
        System.out.println((new Date()).toString() +"] "+message);
    }

    /**
     * Fields are assigned in order, so an exception partway keeps those already read and leaves
     * the rest as they were.
     */
    public void getConnectionData(Node connectionNode) {
    	try {
    		dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
    		dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
            dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
            dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
            dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");            
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * The DBMS name picks the URL form: MySQL takes credentials as query parameters, MSSQL takes
     * semicolon properties with a server cursor, and any other name uses the fixed MySQL driver
     * and local database. Any failure, including a null dbmsName, is printed and yields null.
     */
    public Connection getConnection(){
    	Connection conn = null;        
        try {
    		if( dbmsName.equals("MySQL") ) {
    			Class.forName(dbDriver).newInstance();
    			conn = DriverManager.getConnection(dbURL+"?user="+dbUser+"&password="+dbPass);
    		} else if( dbmsName.equals("MSSQL") ) {
    			Class.forName(dbDriver).newInstance();
    			conn = DriverManager.getConnection(dbURL+";selectMethod=cursor;user="+dbUser+";password="+dbPass);    			
    		} else {
    			Class.forName("com.mysql.jdbc.Driver").newInstance();
    			conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user="+dbUser+"&password="+dbPass);
    		}
        } catch (Exception ex) {
            System.out.println("Indexd.getConnection : " + ex.getMessage());
        } 
        return conn;
    }

    /**
     * Replaces the file's contents, encoding them with charSet; errors are printed rather than
     * thrown.
     */
    public void dumpToFile(String filepath, String content, String charSet ) {
    	Writer writer = null;
    	
    	try {
    		FileOutputStream fout = new FileOutputStream(filepath);
    		writer = new OutputStreamWriter(fout, charSet);
    		writer.write(content);
            writer.flush();
    	} catch(Exception e) {
    		System.out.println("dumpToFile:" + e.getMessage());    		
    	} finally {
    		try { if( writer!=null ) writer.close(); } catch(Exception fe) { }
    	}    	
    }

    /**
     * Each line, including the last, gets the platform line separator; on failure the result is
     * whatever was built so far, or the empty initial value.
     */
    public String readFromTextFile(String filepath, String charSet) {
    	String textFile = "";
    	BufferedReader reader = null;
    	
    	try {
    		FileInputStream fin = new FileInputStream(filepath);
    		reader = new BufferedReader(new InputStreamReader(fin, charSet));
    		StringBuffer sb = new StringBuffer();
    		
    		String strLine = null;
    		while( (strLine=reader.readLine()) != null ) {
    			sb.append(strLine);
    			sb.append(System.getProperty("line.separator"));
    		}
    		textFile = sb.toString();
    	} catch(Exception e) {
    		System.out.println("readFromTextFile: " + e.getMessage());    		
    	} finally {
    		try { if( reader!=null ) reader.close(); } catch(Exception fe) { }
    	}
    	return textFile;
    }
    
    public String getImageFullPath(String imagePath) {
    	try{
    		// Encodes the path as UTF-8, then restores slashes and turns "+" into "%20": "a
    		// b/c.jpg" becomes "a+b%2Fc.jpg", then "a%20b/c.jpg", which is prefixed with imageURL.
    		return imageURL+URLEncoder.encode(imagePath, "utf-8").replaceAll("%2F", "/").replace("+", "%20");
    	} catch(Exception e) { e.printStackTrace(); }
    	
    	// Used when encoding throws, for example on a null path.
    	return imageURL+"/Q/images/ml_blank.gif";
    }
    
    private static String escapeXml(String text) {
    	if( text==null ) return null;
    	// "&" is replaced first so the entities added afterwards are not escaped a second time.
    	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    private static String escapeCdata(String text) {
    	if( text==null ) return null;
    	// Splits "]]>" across two CDATA sections: "a]]>b" becomes "a]]]]><![CDATA[>b", which a
    	// parser reads back as "a]]>b".
    	return text.replace("]]>", "]]]]><![CDATA[>");
    }
    
    public void makeListenerCurrentPlay(Statement stmt) {
    	ResultSet rs = null;
    	StringBuffer bufXml = new StringBuffer();
    	String pictureURL = "";
    	try {    		
    		// Derived table b takes the newest 1000 log rows with positive memberID and keeps each
    		// member's latest dt. Joining back on memberID and dt finds that row's track, and the
    		// member join keeps only members with a picture. Results are newest first.
    		String sQuery = "SELECT m.memberID, m.memberNM, b.dt, t.trackNM, t.artistNM, m.pictureURL " +
				"FROM QSMember m, QMTrack t, QSTraceLog l, " +				
				"( select memberID, max(dt) dt from (select top 1000 memberID, dt from QSTraceLog WHERE memberID>0 ORDER BY dt DESC) a group by memberID ) b "+
						"WHERE b.memberID=l.memberID AND b.dt=l.dt AND b.memberID=m.memberID AND " +
						"m.pictureURL is not null AND l.trackID=t.trackID ORDER BY b.dt DESC";
    		rs = stmt.executeQuery(sQuery);

    		bufXml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    		bufXml.append("<feed xmlns=\"http://www.w3.org/2005/Atom\">\n");
    		bufXml.append( "<id>feed0001</id>");
    		bufXml.append( "<title>Loved people</title>");
    		
	    	while( rs.next() ) {
	    		bufXml.append( "<entry>" );
	    		// JDBC column labels match without regard to case, so the lowercase names find the
	    		// selected columns.
	    		bufXml.append( "<id>"+rs.getInt("memberid")+"</id>" );
	    		bufXml.append( "<link rel=\"alternate\" href=\"http://media.example/playlist/?memberid="+rs.getInt("memberid")+"\"/>" );
	    		bufXml.append( "<link rel=\"related\" href=\"" );
	    		// One encoded picture URL serves both the related link and the xhtml image.
	    		pictureURL = getImageFullPath(rs.getString("pictureURL"));
	    		bufXml.append( pictureURL+"\"/>" );
	    		
	    		bufXml.append( "<title><![CDATA[");
	    		bufXml.append( escapeCdata(rs.getString("membernm")));
	    		bufXml.append( "]]></title>");
	    		
	    		bufXml.append( "<summary><![CDATA[");
	    		bufXml.append( escapeCdata(rs.getString("tracknm")));
	    		bufXml.append( "]]></summary>");

	    		bufXml.append( "<summary type=\"xhtml\">");
	    		bufXml.append( "<img xmlns=\"http://www.w3.org/1999/xhtml\" src=\""+pictureURL );
	    		bufXml.append( "\"/></summary>" );
	    		
	    		bufXml.append( "</entry>\n");
	    	}
	    	bufXml.append( "</feed>");
		    // The file is written only after every row has been read, so a failure mid-query
		    // leaves the previous file in place.
		    dumpToFile(outputDir+"/listener.xml", bufXml.toString(), encodingCharSet);
    	} catch(Exception e) { System.out.println("makeListenerCurrentPlay:"+e); } finally {
    		try { if( rs!=null )rs.close(); }catch(Exception e) {}
    	}
    }
    
    public void makePopularTag(Statement stmt) {
    	ResultSet rs = null;
    	StringBuffer bufXml = new StringBuffer();
    	
    	try {
    		// Ranks tag ids by tagging count and keeps the top 100, then names them from the
    		// dictionary. The left join keeps tags without a genre, whose genreNM becomes ''
    		// through isnull.
    		String sQuery = "SELECT b.tagdicID, b.cnt, d.tagdicNM, d.genreID, isnull(g.genreNM,'') genreNM " + 
    			"FROM (SELECT TOP 100 tagdicID, count(tagdicID) cnt FROM QSTagging GROUP BY tagdicID ORDER BY cnt DESC) b JOIN QSTagDic d ON b.tagdicID=d.tagdicID " +
    				 "LEFT JOIN QMGenre g ON d.genreID=g.genreID";
    		rs = stmt.executeQuery(sQuery);
    		bufXml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    		bufXml.append("<ROOT>\n");
    		
	    	while( rs.next() ) {
	    		bufXml.append( "<row>" );
	    			bufXml.append( "<field name=\"tag\">"+escapeXml(rs.getString("tagdicNM"))+"</field>" );
	    			bufXml.append( "<field name=\"genre\">"+escapeXml(rs.getString("genreNM"))+"</field>" );
	    			bufXml.append( "<field name=\"cnt\">"+rs.getInt("cnt")+"</field>" );
	    			bufXml.append( "<field name=\"tid\">"+rs.getInt("tagdicID")+"</field>" );
	    			// getInt returns 0 for an SQL NULL, so a tag without a genre gets gid 0.
	    			bufXml.append( "<field name=\"gid\">"+rs.getInt("genreID")+"</field>" );
	    		bufXml.append( "</row>\n");
	    	}
	    	bufXml.append( "</ROOT>");
		    dumpToFile(outputDir+"/populartag.xml", bufXml.toString(), encodingCharSet);
    	} catch(Exception e) { System.out.println("makePopularTag:"+e); } finally {
    		try { if( rs!=null )rs.close(); }catch(Exception e) {}
    	}    	
    }
}

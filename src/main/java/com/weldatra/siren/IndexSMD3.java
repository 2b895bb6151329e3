/*
 * Rebuilds search indexes from database rows, one configured section at a time, using settings
 * that IndexSMDConf parses from an XML file. For each section and partition, makeIndexOfSection
 * runs configured SQL to lock rows and removes their documents through a DocumentDeleter loaded by
 * class name. It then selects new rows and feeds them through a SQLSourceLoader into a
 * DocumentIndexer, running completion SQL after each phase; any statement equal to "NOOP" is
 * skipped. main parses the config and calls makeIndexOfSection once in batch mode, or repeatedly
 * with a sleep in any other mode. Helper methods write a marker file, write a JSP snippet of index
 * paths, and probe image URLs over HTTP.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;
import com.weldatra.lucene.DocumentDeleter;
import com.weldatra.lucene.DocumentIndexer;
import com.weldatra.lucene.SQLSourceLoader;
import com.weldatra.siren.analysis.SirenAnalyzer;
import com.weldatra.util.TextHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * <pre>
 * 모드, 섹션, indexDate 설정할 수 있음.
 * </pre>
 * 
 */
public class IndexSMD3
{
	/**
	 * Written only by setIndexDate and read by getIndexStep, where an empty value makes it return
	 * 0 (wait).
	 */
	String  curIndexDate = "";
	/**
	 * Created in the constructor and filled by parseConfig, which must run before
	 * makeIndexOfSection reads the section map.
	 */
	IndexSMDConf conf = null;

	public IndexSMD3()
	{
		conf = new IndexSMDConf();
	}
	public void logOut( String message )
	{
		// Prefixes each message with the current time, then "] ".
		System.out.println( new Date().toString() + "] " + message );
	}
	/**
	 * Connection
	 */
	public Connection getConnection(boolean isServerCursor)
	{
		// Passes isServerCursor through to conf unchanged.
		return conf.getConnection(isServerCursor);
	}
	/**
	 * 기본 index 디렉토리 name
	 */
	public String getBaseIndexDirectory( String YMD )
	{
		// YMD는 사용하지 않고 설정값에서 '?'만 제거한다.
		return TextHandler.replace( conf.indexBaseDir, "?", "" );
	}
	/**
	 * 결과 파일을 생성한다.
	 *
	 * @param dirDate 출력할 파일의 디렉토리 명
	 */
	public void makeSuccessFile(String dirDate) throws IOException
	{
		// The base directory is joined to the file name with no separator, so the configured base
		// needs a trailing separator for the marker to land inside it; checkIndexDirectory looks
		// for this same name.
		String fileName = getBaseIndexDirectory( dirDate ) + "qboxindex.ok";
		File file = new File( fileName );
		// Overwrites any existing marker file.
		FileOutputStream fos = new FileOutputStream( file );
		fos.write( "success".getBytes() );
		fos.close();
	}
	//
	// meta DB 인덱스 설정을 위하여 Global java source를 생성한다 
	//
	public void makeIndexConfigFile(String dateYMD)
	{
		// Nothing is generated when no JSP path is configured.
		String		jspFileName = conf.jspFileName;	
		if ( jspFileName == null || jspFileName.length() == 0 )
			return;

		StringBuffer bufJSP = new StringBuffer();
		String baseIndexDir = getBaseIndexDirectory(dateYMD);
		// Backslashes are doubled because the path is written inside a string literal in the
		// generated JSP, so C:\idx\ becomes C:\\idx\\.
		baseIndexDir = TextHandler.replace( baseIndexDir, "\\", "\\\\" );
	
		try 
		{
			bufJSP.append( "<%\n" );
			HashMap<String, Object> sectionMap = conf.getSectionMap();
			// HashMap key order is unspecified, so the order of the generated lines can vary from
			// run to run.
			Iterator<String> iterator = (Iterator<String>) sectionMap.keySet().iterator();	    		
			while( iterator.hasNext() )
			{
			    String sectionName = (String) iterator.next();
			    HashMap<String, Object> hashMap = (HashMap<String, Object>) sectionMap.get( sectionName );
			    String indexFile = (String) hashMap.get( "IndexFile" );
			    String locationName = (String) hashMap.get( "LocationName" );
			    
				// Emits one declaration per section that uses LocationName as the variable name,
				// for example String loc="<base><IndexFile>";.
				bufJSP.append( "    String " + locationName + "=\"" + baseIndexDir + indexFile + "\";\n" );
			}
			
			bufJSP.append( "%>\n" );
			// dumpToFile catches and prints its own errors, so a failed write does not reach the
			// catch below.
			dumpToFile( jspFileName, bufJSP.toString(), "euc-kr" );
		}
		catch(Exception e)
		{
		}
	}
	/**
	 * <pre>
	 * 디렉토리 또는 파일을 삭제한다. 디렉토리 일 경우 sub 디렉토리가 있다면 recursive 호출한다.
	 * isRemoveDir이 true이면 디렉토리를 삭제한다. 조심해서 사용해야 한다.
	 * </pre>
	 * @param fileName : 삭제할 파일 또는 디렉토리
	 * @param isRemoveDir : 디렉토리 삭제 여부
	 */
	public void removeFile( String fileName, boolean isRemoveDir ) throws IOException
	{
		File baseFile = new File( fileName );
		if ( baseFile == null)
			return;

		// list() gives null for a plain file or a missing path, so the loop is skipped and only
		// the final delete runs.
		String [] fileList = baseFile.list();
		if ( fileList != null && fileList.length > 0 )
		{
			for ( int i=0; i < fileList.length; i++ )
			{
				String removeName = baseFile.getAbsolutePath() + File.separator + fileList[i];
				File file = new File( removeName );
				
				// Subdirectories are descended only when isRemoveDir is true; otherwise they stay,
				// and the final delete of a non-empty directory returns false without any error.
				if ( file.isDirectory() )
				{
					if ( isRemoveDir )
					{
						removeFile( removeName, isRemoveDir );
						file.delete();
					}
				}
				else
				{
					file.delete();
				}
			}
		}
		// Removes the path itself; the boolean result of delete is ignored.
		baseFile.delete();
	}
	/**
	 * dump string to file
	 */
	public void dumpToFile( String filepath, String content, String encoding)
	{
		try
		{
			// Overwrites the file; errors are printed instead of thrown, so callers cannot detect
			// a failure.
			FileOutputStream fout = new FileOutputStream( filepath );
			Writer writer = new OutputStreamWriter( fout, encoding );
			
			writer.write( content );
			
			writer.close();
		}
		catch(Exception e)
		{
			System.out.println( "dumpToFile:" + e.getMessage());
		}
	}
	/**
	 * boolean checkDirectory(String dirName) : 입력받은 디렉토리가 존재하면 그대로 반환하고 없으면
	 * 생성한다.
	 */	
	public boolean checkDirectory( String dirName )
	{
		// Gives true if the path already exists, even as a plain file; otherwise gives whether
		// mkdirs created it.
		boolean success = new File( dirName ).exists();
		if ( ! success ) 
		{
			success = new File( dirName ).mkdirs();
		}
		
		return success;
	}
	/**
	 * <pre>
	 * 섹션 별로 인덱스를 생성한다. lock, unlock, delete, insert 등을 수행한다.
	 * </pre>
	 */	
	public void makeIndexOfSection(String runSectionNM)
	{
		// The connection and statement are shared across every section and partition handled in
		// one call.
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;		
		ResultSet rs = null;
		HashMap<String, Object> hashMap = null;
		HashMap<String, Object> sectionMap = null;
		int		processCount = 0;
		int		lockCount = 0;
		
		try
		{	
			sectionMap = conf.getSectionMap();
			Iterator<String> iterator = (Iterator<String>) sectionMap.keySet().iterator();
			while( iterator.hasNext() )
			{
			    String sectionNM = (String) iterator.next();
				
			    // "all" runs every section; any other name selects one section, compared
			    // case-insensitively.
			    if ( runSectionNM.equals( "all" ) || runSectionNM.equalsIgnoreCase( sectionNM ) )
			    {
					System.out.println( "\n== Started to Indexing : " + sectionNM );

				    hashMap = (HashMap<String, Object>) sectionMap.get( sectionNM );
				    
				    // Maps a partition suffix for the index file name to an SQL fragment appended
				    // to LockForNew, SelectForNew and CompleteNew. Without one, the single entry
				    // "" -> "" makes the loop run once with no suffix.
				    HashMap<String, String> partMap = (HashMap<String, String>)hashMap.get( "Partition" );
				    if ( partMap == null )
				    {
				    	partMap = new HashMap<String, String>();
				    	partMap.put( "", "" );
				    }
				    Iterator<String> partIter = partMap.keySet().iterator();
				    
					String indexFile = (String) hashMap.get( "IndexFile" );

					while( partIter.hasNext() )
					{
						/////////////////////////////////////////////////
						//				DELETE Index				   //
						/////////////////////////////////////////////////
						// 인덱스 partition 설정
					    String partName = (String)partIter.next();
					    String partValue = (String)partMap.get( partName );
					    
						// getBaseIndexDirectory ignores its argument; with base /idx/, IndexFile
						// song and partition _1, the index path is /idx/song_1.
						String indexFileName = getBaseIndexDirectory( "" ) + indexFile + partName;

						logOut( "Indexing : " + indexFileName );
	
						// A new connection is opened only when none exists or the old one is
						// closed, and the old statement is closed first.
						if ( conn == null || conn.isClosed() )
						{
							try { if ( stmt != null ) stmt.close(); } catch ( Exception e) {};
							conn = getConnection(true);
			    			stmt = conn.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
						}
						
						Date start = new Date();
						
						/////////////////////////////////////////////////
						//    Create Java Object From Config File	    //
						/////////////////////////////////////////////////
						//////////  Lock Deleting Records  //////////
						String lockForDelete = (String) hashMap.get( "LockForDelete" );
						// The delete lock SQL takes no partition fragment, so it runs unchanged
						// for each partition.
						if ( ! lockForDelete.equals( "NOOP" ) )
						{
							lockCount = stmt.executeUpdate( lockForDelete );
							logOut( "Lock Deleting records : " + lockCount );
						}
						else
						{
							lockCount = 0;
						}

						//////////  Delete Index  //////////
						String    docDeleterName = (String) hashMap.get( "DocumentDeleter" );
						// The deleter class comes from the config and is built with its
						// no-argument constructor.
						DocumentDeleter deleter  = (DocumentDeleter) Class.forName( docDeleterName ).newInstance();						
						
						String selectForDelete = (String)hashMap.get( "SelectForDelete" );
						try
						{
						    //
							// Delete Index
							//
							if ( ! selectForDelete.equals( "NOOP" ) )
							{
			    				// The deleter opens the index only when a delete query is
			    				// configured, but closeIndex in the finally block runs in either
			    				// case.
			    				rs = stmt.executeQuery( selectForDelete );
	
			    				logOut( "Deleting documents..." );
			    				deleter.openIndex( indexFileName );
			    				deleter.setIndexName( sectionNM );
			    				processCount = deleter.deleteIndex( rs );
							}
	
							//////////  Unlock Deleting Index  //////////
							String completeDelete = (String) hashMap.get( "CompleteDelete" );
							if ( ! completeDelete.equals( "NOOP" ) )
							{
								logOut( "Unlock Deleting records" );
								// Overwrites processCount with the update count, so the log below
								// reads lockCount/rows unlocked.
								processCount = stmt.executeUpdate( completeDelete );
							}
							
							System.out.print( "=== Complete Deleting Index [" + sectionNM + "] : " + lockCount + "/" + processCount );
							Date end = new Date();
							System.out.println( "  [Elepsed " + ((end.getTime()-start.getTime())/1000) + " Seconds]" );
						}
						catch( Exception e )
						{
							// A delete failure is only logged; building the index for this
							// partition still goes ahead.
							System.out.println( "Deleting Index ERROR : " + e.getMessage() );
						}
						finally
						{
							deleter.closeIndex();
							try { if ( rs != null )    rs.close();    } catch ( Exception e){};
							rs = null;
						}
						
						/////////////////////////////////////////////////
						//				CREATE Index			       //
						/////////////////////////////////////////////////
						start = new Date();
						//////////  Lock Building Records  //////////
						String lockForNew = (String) hashMap.get( "LockForNew" );
						if ( ! lockForNew.equals( "NOOP" ) )
						{
							// The partition fragment is appended after a space, so "UPDATE ...
							// WHERE a=1" with "AND p='A'" runs as "UPDATE ... WHERE a=1 AND
							// p='A'".
							lockCount = stmt.executeUpdate( lockForNew + " " + partValue );
							logOut( "Lock Building records : " + lockCount );
						}
						else
						{
							lockCount = 0;
						}
	
						////////// Select For Building Index //////////
						String selectForNew = (String) hashMap.get( "SelectForNew" );
						// Runs on the scroll-insensitive, read-only statement created with the
						// connection.
						rs = stmt.executeQuery( selectForNew + " " + partValue );
	
						////////// Select For Foreign Key //////////
						String detailForNew = (String) hashMap.get( "DetailForNew" );
						if ( detailForNew.equals( "NOOP" ) )
						{
							pstmt = null;
						}
						else
						{
							// The detail query is handed to SQLSourceLoader with the main result
							// set; it stays null when configured as NOOP.
							pstmt = conn.prepareStatement( detailForNew );
						}
						
						////////// Java Object Creating  ////////// 
						String docBuilderName = (String) hashMap.get( "DocumentBuilder" );
						String docIndexerName = (String) hashMap.get( "DocumentIndexer" );
	
						DocumentIndexer indexer = (DocumentIndexer) Class.forName( docIndexerName ).newInstance();
						DocumentBuilder builder = (DocumentBuilder) Class.forName( docBuilderName ).newInstance();
		
						// indexer.makeIndex reads every document through this loader, which pairs
						// the row cursor with the builder and the detail statement.
						SQLSourceLoader loader = new SQLSourceLoader( rs, builder, pstmt );
		
						//
						// Create Index
						//
						logOut( "Building documents..." );
						indexer.openIndex( indexFileName, new SirenAnalyzer( true ) );
						indexer.setIndexName( sectionNM );
						try
						{		
							indexer.setOptimizeType( true );
							processCount = indexer.makeIndex( loader );
							logOut( processCount + " documents added" );

							//////////  Unlock Building Index  //////////
							String completeNew = (String) hashMap.get( "CompleteNew" );
							if ( ! completeNew.equals( "NOOP" ) )
							{
								logOut( "Unlock Building records" );
								// Reached only when makeIndex returns normally; if it throws, the
								// CompleteNew SQL is skipped for this partition.
								processCount = stmt.executeUpdate( completeNew + " " + partValue );
							}
							
							System.out.print( "=== Complete Building Index [" + sectionNM + partName + "] : " + lockCount + "/" + processCount );
							Date end = new Date();
							System.out.println( "  [Elepsed " + ((end.getTime()-start.getTime())/1000) + " Seconds]" );
						}
						catch( Exception e )
						{
							System.out.println( "Building Index ERROR : " + e.getMessage() );
							e.printStackTrace();
						}
						finally
						{
							// The time spent in closeIndex is measured and logged on its own line.
							Date closingStart = new Date();
							indexer.closeIndex();
							Date closingEnd = new Date();
							System.out.println("===== Index [" + sectionNM + partName + "] CLOSING Elepsed " + ((closingEnd.getTime()-closingStart.getTime())/1000) + " Seconds]");
							// rs and pstmt are set back to null so the outer finally block does
							// not close them a second time.
							try { if ( rs != null )    rs.close();    } catch ( Exception e){};
							rs = null;
							try { if ( pstmt != null ) pstmt.close(); } catch ( Exception e){};
							pstmt = null;
						}
					}
			    }
			}
		}
		catch ( Exception e )
		{
			// An exception outside the inner try blocks, such as from lock SQL, class loading or
			// SelectForNew, ends the remaining sections and partitions of this call.
			System.out.println( " caught a " + e.getClass() + "\n with message: " + e.getMessage() );
			e.printStackTrace();
		}
		finally
		{
			try { if ( rs != null )    rs.close();    } catch ( Exception e){};
			try { if ( stmt != null )  stmt.close();  } catch ( Exception e){};
			try { if ( pstmt != null ) pstmt.close(); } catch ( Exception e){};
			// The connection is closed at the end of every call, so each pass from main opens a
			// new one.
			try { if ( conn != null)   conn.close();  } catch ( Exception e){};
		}
	}
	/**
	 * <pre>
	 * 인덱싱이 처리되어야할 현재의 날짜 셋팅.
	 * </pre>
	 * @param	indexDate : 인덱싱이 처리되어야할 날짜.
	 */
	public void setIndexDate(String indexDate) 
	{
		curIndexDate = indexDate;
	}
	/**
	 * <pre>
	 * 현재 인덱싱 처리중인 날짜 정보 반환.  
	 * </pre>
	 * @return	현재 인덱싱 처리중인 날짜
	 */
	public String getIndexDate()
	{		
		return curIndexDate;
	}
	/**
	 * <pre>
	 * 받은 날짜를 YYYYMMDD형태로 바꾸어 해당 날짜의 인덱스 정보가 존재하는지 체크함.  
	 * </pre>
	 * @return	"" | YYYYMMDD
	 */
	public String checkIndexDirectory(Calendar calendar) 
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		// Turns the calendar's time into an eight-digit yyyyMMdd string.
		String dateYMD = formatter.format(calendar.getTime());
	
		// The date does not change the path, so the same marker file is checked for any date; the
		// date comes back only if that marker exists as a regular file.
		String fileName = getBaseIndexDirectory( dateYMD ) + "qboxindex.ok";
		File file = new File( fileName );
		if ( file == null || ! file.isFile() )
			dateYMD = "";
		
		return dateYMD;
	}
	/**
	 * <pre>
	 * indexDate에 해당하는 do index step을 반환한다.  
	 * </pre>
	 * @param	indexDate : index가 수행되어야할 date
	 * @return	index step : 0(wait) | 1
	 */
	public int getIndexStep( String indexDate ) 
	{
		// A null date becomes "", which never equals today's formatted string.
		if ( indexDate == null )
			indexDate = "";

		Calendar calendar = new GregorianCalendar();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String strToday = formatter.format( calendar.getTime() );
		int	step = 1; 	
	
		// Gives 1 when indexDate is today; otherwise 0 during the configured hour or while
		// curIndexDate is empty, else 1.
		if ( strToday.equals( indexDate ) ) 
			step = 1;
		else
		{
			// makeHour is compared with the 0 to 23 hour of the local clock.
			if ( conf.makeHour == calendar.get( Calendar.HOUR_OF_DAY) ) 
				step = 0;	// wait
			else	
				if ( curIndexDate.length() == 0 ) 
					step = 0;  // wait 	
				else
					step = 1;
		}
		
		return step;
	}
	/**
	 * <pre>
	 * HttpClient를 사용한다.
	 * 이미지 url이 http로 요청했을 때, 정상적으로 데이터를 반환하는지 체크함.  
	 * </pre>
	 * @param	jacketLarge : 대형 이미지 URL
	 * @param	jacketSmall : 소형 이미지 URL
	 * @return	SUCCESS | FAILURE
	 */
	public String isExistImageWithHttp( HttpClient httpClient, String jacketLarge, String jacketSmall )
	{
	  GetMethod	getMethod = null;
	  String processMsg = "FAILURE";
	  String largeFull = conf.getImageFullPath( jacketLarge, false );
	  String smallFull = conf.getImageFullPath( jacketSmall, false );
	  
	  // Large 이미지 존재하는지  검사
	  try
	  {
		// execute the GET
		getMethod = new GetMethod( largeFull );
		// The small image is requested only after the large one answers 200; any other status
		// leaves FAILURE.
		int statusCode = httpClient.executeMethod( getMethod );
		if ( statusCode == HttpStatus.SC_OK )
		{
			// Releases the first request before the variable is reused; the finally block releases
			// the second.
			getMethod.releaseConnection();
			
			//  small 이미지 존재하는지 확인
			getMethod = new GetMethod( smallFull );
			statusCode = httpClient.executeMethod( getMethod );
			if ( statusCode == HttpStatus.SC_OK )
			{
				processMsg = "SUCCESS";
			}
		}
	  }
	  catch ( HttpException e )
	  {
	      // On an exception the message text is returned instead of FAILURE, so only an exact
	      // "SUCCESS" means both images were found.
	      processMsg = "Fatal protocol violation: " + e.getMessage();
	  }
	  catch ( IOException e )
	  {
	      processMsg = "Fatal transport error: " + e.getMessage();
	  }
	  finally
	  {
	      // Release the connection.
	      if (getMethod != null) getMethod.releaseConnection();
	  }
	  
	  return processMsg;
	}
	/**
	 * <pre>
	 * java.net URLConnection을 사용한다.
	 * 이미지 url이 http로 요청했을 때, 정상적으로 데이터를 반환하는지 체크함.  
	 * </pre>
	 * @param	jacketLarge : 대형 이미지 URL
	 * @param	jacketSmall : 소형 이미지 URL
	 * @return	SUCCESS | FAILURE
	 */
	public String isExistImageWithURL( String jacketLarge, String jacketSmall )
	{
		String processMsg = "FAILURE";
	  
		String largeFull = conf.getImageFullPath( jacketLarge, false );
		String smallFull = conf.getImageFullPath( jacketSmall, false );
		
		try
		{
		  	// Large 이미지 존재하는지 검사
			URL largeURL = new URL( largeFull );
			URLConnection conn = largeURL.openConnection();
			// Reading the content type sends the request; a null type is replaced with "" so the
			// image check fails.
			String contentType = conn.getContentType();
			((HttpURLConnection)conn).disconnect();
			
			if ( contentType == null )
			{
				System.out.println( "========================== ContentType is null: " + (largeFull) );
				contentType = "";
			}
			
			// Accepts any content type starting with "image", for example image/jpeg.
			if ( contentType.startsWith( "image" ) )
			{
				//  small 이미지 존재하는지 확인
				URL smallURL = new URL( smallFull );
				conn = smallURL.openConnection();
				// Caching is turned off only for the small-image request.
				conn.setUseCaches( false );
				contentType = conn.getContentType();
				((HttpURLConnection)conn).disconnect();
			
				if ( contentType != null && contentType.startsWith( "image" ) )
					processMsg = "SUCCESS";
			}
		}
		catch( MalformedURLException me )
		{
			// Each caught exception is returned as a message string instead of FAILURE.
			processMsg = "== MalformedURLException : " +  me.getMessage();
		}
		catch( IllegalArgumentException ae )
		{
			processMsg = "== IllegalArgumentException : " +  ae.getMessage();
		}
		catch( FileNotFoundException fe )
		{
			processMsg = "== FileNotFoundException : " +  fe.getMessage();
		}
		catch( IOException ie )
		{
			processMsg = "== IOException : " + ie.getMessage();
			ie.printStackTrace();
		}
			
		return processMsg;
	}
	public void parseConfig(String configXml, boolean isPrintSection)
	{
		if ( conf == null )
			conf = new IndexSMDConf();
		
		// Fills conf with the sections and settings read from the XML.
		conf.parseConfig( configXml );
		
		if ( isPrintSection == true )
			conf.printSectionElement( System.out );
		
		// Logs the configured base index directory after parsing.
		logOut( "Index base Dir : " + conf.indexBaseDir );
	}
	//
	//  args : config xml, section name (all), mode (batch | daemon), sleep milliseconds
	//  batch 모드는 한 번 인덱싱하고 종료하며, 그 외에는 sleep 후 반복한다.
	//
	public static void main( String[] args )
	{
		String runSectionNM = "all";
		String strMode = "batch";										//  default is batch
		String strMilliSec = "30000";									//  default is 30 sec
		// Used when no arguments are given.
		String configXml = "D:\\RawProject\\QBoxLib\\project\\src\\IndexSMD3.xml";

	    try
	    {
			if ( args.length > 0 )
				configXml = args[0];

			if ( args.length > 1 )
				runSectionNM = args[1].toLowerCase();
				
			if ( args.length > 2 )
				strMode = args[2].toLowerCase();
				
			if ( args.length > 3 )
				strMilliSec = args[3];

			long sleepMilliSec;
			try
			{
				// An unparsable value falls back to 30000 ms, and anything under 10000 is raised
				// to it, so "5000" gives 10000.
				sleepMilliSec = Long.parseLong( strMilliSec );
			}
			catch( Exception e )
			{
				sleepMilliSec = 30000;
			}
			if ( sleepMilliSec < 10000 )
				sleepMilliSec = 10000;

	    	IndexSMD3 indexSMD = new IndexSMD3();
	    	
	    	indexSMD.logOut( "START Indexing Music MetaDB daemon" );
	    	indexSMD.logOut( "Parsing config xml : " + configXml );
			indexSMD.parseConfig( configXml, true );
	    		    		    	
	    	// Batch mode leaves after the first pass; any other mode logs, sleeps and repeats
	    	// without end.
	    	while ( true )
	    	{
	    		try
	    		{
	    			indexSMD.makeIndexOfSection(runSectionNM);

	    			if ( strMode.equalsIgnoreCase( "batch" ) )
	    				break;
	    			
	    			indexSMD.logOut( "Job complete." );
	    			Thread.sleep( sleepMilliSec );
	    		}
	    		catch ( Exception e )
	    		{
	    			// The exception is logged and the loop goes on; if it came before the sleep,
	    			// the next pass starts at once.
	    			indexSMD.logOut( "Stop Indexing MetaDB daemon : caught a " + e.getClass() + "\n with message: " + e.getMessage() );
	    			e.printStackTrace();
				}
	    	}
	    }
	    catch ( Exception e )
	    {
			e.printStackTrace();
	    }
	    finally
	    {
			// Printed however main ends, by break or by an uncaught exception.
			System.out.println( "Finished Indexing MetaDB daemon." );
			System.out.println();
	    }
	}	
}

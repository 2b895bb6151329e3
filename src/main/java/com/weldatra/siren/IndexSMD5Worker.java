/*
 * Runs one index update for a single section partition on a worker thread, taking SQL text, class
 * names and paths from the parameter map IndexSMD5 fills. Over one connection it runs optional
 * lock, select and unlock statements for removed records and feeds the selected rows to a
 * DocumentDeleter. It then does the same for new records, passing the rows to a DocumentIndexer
 * through an SQLSourceLoader. Each SQL string runs with the partition value appended after a
 * space, and most steps are skipped when their entry is "NOOP". The result set, both statements
 * and the connection are closed in the outer finally.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;
import com.weldatra.lucene.DocumentDeleter;
import com.weldatra.lucene.DocumentIndexer;
import com.weldatra.lucene.SQLSourceLoader;
import com.weldatra.siren.analysis.SirenAnalyzer;
import com.weldatra.worker.WorkerBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;

public class IndexSMD5Worker extends WorkerBase
{

	@Override
	public void finalize()
	{
	}

	public int work()
	{
		Connection conn		= null;
		Statement stmt		= null;
		PreparedStatement ptmt = null;
		ResultSet rs		= null;
		// Each step overwrites processCNT, so the returned value is the count from the last step
		// that ran: the CompleteNew update count if it ran, otherwise the number of documents
		// makeIndex added.
		int processCNT	= 0;
		String threadNM	= (String)paramMap.get("threadNM");

		try
		{
			// true requests selectMethod=cursor when the database is MSSQL.
			conn = getConnection(true);
			stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			HashMap<String, Object> sectionMap = (HashMap<String, Object>) paramMap.get("section");
			String partValue	= (String)paramMap.get("partValue");
			String partName		= (String)paramMap.get("partName");
			String indexDir		= (String)paramMap.get("indexDir");
			String sectionNM	= (String)paramMap.get("sectionNM");
			Date startDate		= new Date();

			// DbLockForDelete
			String lockForDelete = (String)sectionMap.get("LockForDelete");
			int lockCNT = 0;
			if(!lockForDelete.equals("NOOP"))
			{
				// The lock's update count is kept in lockCNT for the summary line.
				lockCNT = stmt.executeUpdate(lockForDelete+" "+partValue);
				logOut("<"+threadNM+"> Lock Deleting records : "+lockCNT);
			}

			// Deleting Records
			String docDeleterName = (String)sectionMap.get("DocumentDeleter");
			DocumentDeleter deleter = (DocumentDeleter)Class.forName(docDeleterName).newInstance();
			String selectForDelete = (String)sectionMap.get("SelectForDelete");
			// The delete phase has its own try, so a failure there is logged and the add phase
			// still runs; the finally closes the deleter and the result set before rs is reused.
			try
			{
				if(!selectForDelete.equals("NOOP"))
				{
					rs = stmt.executeQuery(selectForDelete+" "+partValue);
					logOut("<"+threadNM+"> Deleting documents...");
					deleter.openIndex(indexDir);
					deleter.setIndexName(sectionNM);
					processCNT = deleter.deleteIndex(rs);
				}
		
				// DbCompleteDelete: Unlock
				String completeDelete = (String)sectionMap.get("CompleteDelete");
				if(!completeDelete.equals("NOOP"))
				{
					logOut("<"+threadNM+"> Unlock Deleting records");
					processCNT = stmt.executeUpdate(completeDelete+" "+partValue);
				}
				Date endDate = new Date();
				System.out.println("== <"+threadNM+"> Complete Deleting Index ["+ sectionNM+"] : "+lockCNT+"/"+processCNT);
				System.out.println("   <"+threadNM+"> [Elepsed "+((endDate.getTime() - startDate.getTime()) / 1000)+" Seconds]");
			}
			catch(Exception e)
			{
				System.out.println("<"+threadNM+"> Deleting Index ERROR : "+e.getMessage() );
			}
			finally
			{
				deleter.closeIndex();
				try{if(rs!=null) rs.close();}catch(Exception ex){}
				rs = null;
			}

			//ADDING RECORDS TO INDEX
			startDate = new Date();
			// DbLockForNew
			String lockForNew = (String)sectionMap.get("LockForNew");
			if (!lockForNew.equals("NOOP"))
			{
				//RUN LOCK QUERY
				logOut("<"+threadNM+"> Lock Query : " + lockForNew + " " + partValue);
				lockCNT = stmt.executeUpdate(lockForNew + " " + partValue);
				logOut("<" + threadNM + "> Lock Building records : " + lockCNT);
			}
			else
				lockCNT = 0;

			// DbSelectForNew: For getting records to add index
			String selectForNew	= (String)sectionMap.get("SelectForNew");
			rs = stmt.executeQuery(selectForNew + " " + partValue);

			// DbDetailForNew: For getting detail info to add index
			String detailForNew = (String)sectionMap.get("DetailForNew");
			// With "NOOP" the loader receives a null detail statement; otherwise one statement is
			// prepared here and handed to the loader.
			if (detailForNew.equals("NOOP"))
				ptmt = null;
			else
				ptmt = conn.prepareStatement(detailForNew);

			// SET DOCUMENT BUILDER
			String docBuilderName = (String)sectionMap.get("DocumentBuilder");
			String docIndexerName = (String)sectionMap.get("DocumentIndexer");
			// Both classes are loaded by name from the section map and need public no-argument
			// constructors.
			DocumentIndexer indexer = (DocumentIndexer)Class.forName(docIndexerName).newInstance();
			DocumentBuilder builder = (DocumentBuilder)Class.forName(docBuilderName).newInstance();
			SQLSourceLoader loader = new SQLSourceLoader(rs, builder, ptmt);
			// BUILD INDEX
			logOut("<"+threadNM+"> Building documents...");
			indexer.openIndex(indexDir, new SirenAnalyzer(true));
			indexer.setIndexName(sectionNM);
			try
			{
				indexer.setOptimizeType(true);
				processCNT = indexer.makeIndex(loader);
				logOut(processCNT + " documents added");

				// DbCompleteNew: Unlock
				String completeNew = (String)sectionMap.get("CompleteNew");
				if (!completeNew.equals("NOOP"))
				{
					logOut("<"+threadNM+"> Unlock Building records");
					processCNT = stmt.executeUpdate(completeNew + " " + partValue);
				}
				Date endDate = new Date();
				System.out.println("== <"+threadNM+"> Complete Building Index ["+ sectionNM+partName+"] : "+lockCNT+"/"+processCNT);
				System.out.println("   <"+threadNM+"> [Elepsed "+((endDate.getTime() - startDate.getTime()) / 1000)+" Seconds]");
			}
			catch(Exception e)
			{
				System.out.println("<"+threadNM+"> Building Index ERROR : "+e.getMessage() );
				e.printStackTrace();
			}
			finally
			{
				//CLOSE
				Date closingStart	= new Date();
				// The indexer is closed even after a build error, and the closing time is logged
				// separately from the build time.
				indexer.closeIndex();
				Date closingEnd		= new Date();

				System.out.println("==<"+threadNM+"> Index ["+sectionNM+partName+"] CLOSING Elepsed "+((closingEnd.getTime()-closingStart.getTime())/1000)+" Seconds]");
			}
		}
		catch (Exception e)
		{
			System.out.println("==> Worker.work ERROR : <"+threadNM+"> "+e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			try{if(rs!=null) rs.close();}catch(Exception ex){}
			rs = null;

			try{if(stmt!=null) stmt.close();}catch(Exception ex){}
			stmt = null;
			
			try{if(ptmt!=null) ptmt.close();}catch(Exception ex){}
			ptmt = null;
			
			try{if(conn!=null) conn.close();}catch(Exception ex){}
			conn = null;
		}

		return processCNT;
	}

	public Connection getConnection(boolean isServerCursor)
	{
		// MySQL gets ?user=&password= appended to dbURL. MSSQL gets ;selectMethod=cursor when
		// requested, then ;user=;password=. Any other dbmsName uses the MySQL driver on a local
		// database and ignores dbURL and dbDriver. A failure is printed and null is returned, so
		// the caller's createStatement throws, and work's outer handler catches it.
		Connection conn = null;
		String dbmsName	= (String)paramMap.get("dbmsName");
		String dbDriver	= (String)paramMap.get("dbDriver");
		String dbURL	= (String)paramMap.get("dbURL");
		String dbUser	= (String)paramMap.get("dbUser");
		String dbPass	= (String)paramMap.get("dbPass");

		try
		{
			if (dbmsName.equals("MySQL"))
			{
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password=" + dbPass);
			}
			else if (dbmsName.equals("MSSQL"))
			{
				Class.forName(dbDriver).newInstance();
				String selectMethod = "";
				if (isServerCursor)
					selectMethod = ";selectMethod=cursor";
				conn = DriverManager.getConnection(dbURL + selectMethod + ";user=" + dbUser + ";password=" + dbPass);
			}
			else
			{
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
			}
		}
		catch (Exception ex)
		{
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}
		return conn;
	}

	public void logOut(String message)
	{
		System.out.println(new Date().toString() + "] " + message);
	}
}

/*
 * Runs a command-line indexing loop: it reads an XML config, may override the static database
 * connection settings, then runs each matching Section's SQL steps and feeds the selected rows
 * into a search index. main parses the arguments and the config once. Each pass then opens a fresh
 * ResourceManager, calls makeIndexOfSection per section and frees resources in finally. Batch mode
 * returns after one pass; daemon mode sleeps and repeats. The static connection fields are shared
 * state, so getConnectionData must run before the loop builds the ResourceManager from them.
 */
package com.weldatra.lucene;

import com.weldatra.db.ResourceManager;
import com.weldatra.util.XMLUtil;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Indexd {
	/**
	 * Defaults used when the config has no Connection element; getConnectionData overwrites all
	 * five.
	 */
	static String dbmsName = "MySQL";
	static String dbDriver = "com.mysql.jdbc.Driver";
	static String dbURL = "jdbc:mysql://localhost/qbox";
	static String dbUser = "qbox" ;
	static String dbPass = "";
	
		
        /**
         * Prefixes every log line with the current date string followed by "]".
         */
        public static void logOut(String msg) {
                System.out.println( new Date().toString() + "]" + msg);
        }
	public static void main(String args[]) {
		ResourceManager resMgmt = null;

		try {
			String usage = "java " + Indexd.class
					+ " configxml all|sectionName  [batch|daemon] [millisec]";
			String strSectionName = "all";
			String strMode = "daemon";
			String strMilliSec = "30000";
			String confFile = "qboxindex.xml";
			long sec;

			// The config file path is the only required argument; without it the usage line is
			// printed and the process exits.
			if (args.length == 0) {
				System.err.println("Usage: " + usage);
                                System.exit(1);
			}

			confFile = args[0];
			if (args.length > 1) {
				strSectionName = args[1];
			}

			if (args.length > 2) {
				strMode = args[2];
			}

			if (args.length > 3) {
				strMilliSec = args[3];
			}

			// The interval is in milliseconds and is raised to at least 20000, so "5000" sleeps 20
			// seconds; a non-numeric value throws into the outer catch and stops the daemon.
			sec = Long.parseLong(strMilliSec);
			if (sec < 20000) {
				sec = 20000;
			}

			logOut("Start index daemon");
			logOut("Parsing config xml : " + confFile);
			//Parse XML
			Document xmldoc = XMLUtil.parseFromFile(confFile);
			NodeList conNodeList = xmldoc.getDocumentElement()
				.getElementsByTagName("Connection");
			// Only the first Connection element is read; if there is none the static defaults stay
			// in effect.
			if( conNodeList.getLength() > 0 )
				getConnectionData(conNodeList.item(0));


			// Extract section names
			NodeList sectionNodeList = xmldoc.getDocumentElement()
					.getElementsByTagName("Section");

			// sectionNames is parallel to sectionNodeList, so index i names the same Section node
			// passed to makeIndexOfSection.
			String[] sectionNames = new String[sectionNodeList.getLength()];
			for (int i = 0; i < sectionNames.length; i++) {
				sectionNames[i] = XMLUtil.getAttrTextValueOf(sectionNodeList
						.item(i), "name");
			}

			while (true) {
				try {

					// A ResourceManager is only created when dbmsName is exactly "MySQL"; the
					// finally below frees it after every pass.
					if( dbmsName.equals("MySQL") )
						resMgmt = ResourceManager.newInstance(
							dbDriver, 
							dbURL + "?user=" + dbUser + "&password=" + dbPass 
						);
					for (int i = 0; i < sectionNames.length; i++) {
						// Matching is case-insensitive, and "all" selects every section in
						// document order.
						if (strSectionName.equalsIgnoreCase("all")
								|| strSectionName
										.equalsIgnoreCase(sectionNames[i])) {
							logOut("Lookup " + sectionNames[i] + "..."); 
							makeIndexOfSection(resMgmt, sectionNodeList.item(i));
						}
					}
					// Returning here still runs both finally blocks, so resources are freed and
					// the stop message is logged, but "Job complete." is not.
					if (strMode.equalsIgnoreCase("batch")) {
						return;
					} else {
						Thread.sleep(sec);
					}

				} catch (Exception e) {
					// A failed pass is printed; batch mode ends, while daemon mode sleeps and
					// retries on the next pass.
					e.printStackTrace();
					if (strMode.equalsIgnoreCase("batch")) {
						return;
					}
					// An interruption during this sleep propagates past the inner finally to the
					// outer catch, ending the daemon.
					Thread.sleep(sec);
				} finally {
					try {
						if (resMgmt != null)
							resMgmt.freeAllResources();
					} catch (Exception e) {
					}
				}
				logOut("Job complete.");

			}
		} catch (Exception e1) {
			logOut("Stop Indexing daemon : caught a " + e1.getClass()
					+ "\n with message: " + e1.getMessage());
			e1.printStackTrace();
		} finally {
			logOut("Stop Indexing daemon.");
			System.out.println();
		}
	}

	/**
	 * Reads five child text values from the Connection node; if one read throws, fields assigned
	 * before it keep their new values and the rest keep their old ones.
	 */
	static public void getConnectionData(Node sectionNode) {
		try {
			dbmsName = XMLUtil.getTextValueOf(sectionNode,"DBMSName") ;
			dbDriver = XMLUtil.getTextValueOf(sectionNode,"Driver") ;
			dbURL = XMLUtil.getTextValueOf(sectionNode,"URL") ;
			dbUser = XMLUtil.getTextValueOf(sectionNode,"UserID") ;
			dbPass = XMLUtil.getTextValueOf(sectionNode,"Password") ;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 편집되어진 자식 노드를 해석하여 색인파일형성.
	 */
        static public void makeIndexOfSection(ResourceManager resMgmt,
                        Node sectionNode) {
                Statement stmt = null;
    
                // Each query element holds SQL or the literal "NOOP" to skip that step;
                // SelectForNewQuery has no NOOP check and always runs.
                try {
                        // Parse section info
                        String indexFileName = XMLUtil.getTextValueOf(sectionNode,
                                        "IndexFile");
                        String docBuilderName = XMLUtil.getTextValueOf(sectionNode,
                                        "DocumentBuilder");
                        String docIndexerName = XMLUtil.getTextValueOf(sectionNode,
                                        "DocumentIndexer");
                        String lockForCopyFromQuery = XMLUtil
                                        .getTextValueOf(sectionNode, "LockForCopyFromQuery");
                        String copyFromQuery = XMLUtil.getTextValueOf(sectionNode,
                                        "CopyFromQuery");
                        String completeCopyFromQuery = XMLUtil
                                        .getTextValueOf(sectionNode, "CompleteCopyFromQuery");
                        String lockForNewQuery = XMLUtil.getTextValueOf(sectionNode,
                                        "LockForNewQuery");
                        String selectForNewQuery = XMLUtil.getTextValueOf(sectionNode,
                                        "SelectForNewQuery");
                        String completeQuery = XMLUtil.getTextValueOf(sectionNode,
                                        "CompleteQuery");
                        // Execute queries
                        stmt = resMgmt.createStatement();
                        Date start = new Date();
    
                        logOut("Indexing : " + indexFileName);
                        // lockCount ends up holding the count from the last executed lock or
                        // unlock step, so the final report compares completed rows with it, e.g.
                        // 40 locked and 40 completed prints "40 / 40".
                        int lockCount;
						lockCount = 0 ;
                        if (!lockForCopyFromQuery.equals("NOOP")) {
                                lockCount = stmt.executeUpdate(lockForCopyFromQuery);
                                logOut("Lock source table records :" + lockCount);
                        }
                        int copyCount = 0 ;
                        if (!copyFromQuery.equals("NOOP")) {
                                copyCount = stmt.executeUpdate(copyFromQuery);
                                logOut("Copy complete :" + copyCount);
                        }
                        if (!completeCopyFromQuery.equals("NOOP")) {
                                lockCount = stmt.executeUpdate(completeCopyFromQuery);
                                logOut("Unlock source table records :" + lockCount);
                        }
                        if (!lockForNewQuery.equals("NOOP")) {
                                lockCount = stmt.executeUpdate(lockForNewQuery);
                                logOut("Lock records : " + lockCount);
                        }
                        // The result set is attached to resMgmt so that main's freeAllResources
                        // releases it.
                        ResultSet rs = stmt.executeQuery(selectForNewQuery);
                        resMgmt.attachResource(rs);
    
                        // Both class names come from the config; each needs a public no-argument
                        // constructor and must implement the cast type, otherwise the outer catch
                        // reports the failure.
                        DocumentIndexer indexer = (DocumentIndexer) Class.forName(
                                        docIndexerName).newInstance();
                        DocumentBuilder builder = (DocumentBuilder) Class.forName(
                                        docBuilderName).newInstance();
                        // The loader wraps the result set and builder; makeIndex pulls documents
                        // through it.
                        SQLSourceLoader loader = new SQLSourceLoader(rs, builder);
						
                        logOut("Add documents...");
                        indexer.openIndex(indexFileName);
                        int completeCount = 0 ;
                        // If makeIndex throws, the method returns after closing the index, so the
                        // completion statement is not run for this pass.
                        try {
                                int addedCount = indexer.makeIndex(loader);
                                logOut("" + addedCount + " documents added");
                        } catch (Exception e) {
                                System.out.println( e );
                                return;
                        } finally {
                                // The index is closed whether or not makeIndex succeeds.
                                indexer.closeIndex();
                        }
                        if (!completeQuery.equals("NOOP")) {
                                logOut("Unlock records");
                                completeCount = stmt.executeUpdate(completeQuery);
                        }
                        System.out.println("Indexing Complete : " + completeCount + " / " + lockCount);
						
                        Date end = new Date();
                        // Elapsed milliseconds from before the first SQL step to after the
                        // completion step.
                        System.out.print(end.getTime() - start.getTime());
                        System.out.println(" total milliseconds");
                } catch (Exception e) {
                        System.out.println(" caught a "
                                        + e.getClass() + "\n with message: "
                                        + e.getMessage());
                        e.printStackTrace();
                }
        }
}

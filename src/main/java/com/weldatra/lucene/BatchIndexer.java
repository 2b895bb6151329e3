/*
 * Runs a command-line batch that reads an XML config, picks Section elements by name and, for each
 * match, first removes flagged records from that section's Lucene index and then adds newly
 * selected database rows to it. Each phase is driven by SQL text held in the section's child
 * elements: a lock update marks rows, a select returns them, and a complete update runs afterward,
 * with the literal NOOP skipping a step. A single ResourceManager supplies statements to both
 * phases and is freed when main ends.
 */
package com.weldatra.lucene;

import com.weldatra.db.ResourceManager;
import com.weldatra.util.XMLUtil;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BatchIndexer {
    public static void main(String[] args) {
        String usage = "java " + BatchIndexer.class + " configxml [sectionname] [rebuild]";
        boolean bAppend = true;
        String sectionName = null;
        Document xmldoc = null;
        ResourceManager resMgmt = null;
        Date start;
        Date end;

        try {
            // With two arguments the index is appended to; with three, a third argument of
            // "rebuild" in any case turns append off. Four or more arguments leave sectionName
            // null.
            if (args.length == 0) {
                System.err.println("Usage: " + usage);
                System.exit(1);
            } else if (args.length < 3) {
                sectionName = args[1];
            } else if (args.length < 4) {
                sectionName = args[1];
                if (args[2].equalsIgnoreCase("rebuild")) {
                    bAppend = false;
                }
            }

            // Returning here skips config parsing and the database connection, so the finally
            // block finds resMgmt still null.
            if (sectionName == null || sectionName.length() == 0)
                return;

            System.out.println("Target Section : " + sectionName);
            start = new Date();
            System.out.println("Parsing config xml : " + args[0]);
            xmldoc = XMLUtil.parseFromFile(args[0]);
            // Opens the MySQL connection that every section shares; it is released in the finally
            // block below.
            resMgmt = ResourceManager.newInstance("com.mysql.jdbc.Driver", "jdbc:mysql://localhost/qbox?user=qbox&password=PASSWORD");
            System.out.println("Start indexing : " + args[0]);
            indexDatabase(resMgmt, xmldoc.getDocumentElement(), sectionName, bAppend);
            end = new Date();

            // The elapsed time covers config parsing, connecting, and the delete and index phases
            // of every matched section.
            System.out.print(end.getTime() - start.getTime());
            System.out.println(" total milliseconds");
        } catch (Exception e) {
            System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Failures while releasing resources are swallowed so they cannot hide the exception
            // already reported above.
            try {
                if (resMgmt != null)
                    resMgmt.freeAllResources();
            } catch (Exception e) {
            }
        }
    }

    public static void indexDatabase(ResourceManager resMgmt, Node context, String sectionName, boolean bAppend) throws Exception {
        // getElementsByTagName searches all descendants in document order, so nested Section
        // elements match too.
        NodeList sectionList = ((Element) context).getElementsByTagName("Section");
        for (int i = 0; i < sectionList.getLength(); i++) {
            String secName = XMLUtil.getAttrTextValueOf(sectionList.item(i), "name");
            // Both comparisons ignore case, so "ALL" selects every section and "news" matches a
            // section named "News".
            if (sectionName.equalsIgnoreCase("all") || sectionName.equalsIgnoreCase(secName)) {
                deleteDocumentOfSection(resMgmt, sectionList.item(i));
                makeIndexOfSection(resMgmt, sectionList.item(i), bAppend);
            }
        }
    }

    public static void deleteDocumentOfSection(ResourceManager resMgmt, Node sectionNode) {
        String indexFileName = null;
        String lockForDeleteQuery = null;
        String selectForDeleteQuery = null;
        String completeDeleteQuery = null;
        Statement stmt = null;

        try {
            stmt = resMgmt.createStatement();
            indexFileName = XMLUtil.getTextValueOf(sectionNode, "IndexFile");
            lockForDeleteQuery = XMLUtil.getTextValueOf(sectionNode, "LockForDeleteQuery");
            selectForDeleteQuery = XMLUtil.getTextValueOf(sectionNode, "SelectForDeleteQuery");
            completeDeleteQuery = XMLUtil.getTextValueOf(sectionNode, "CompleteDeleteQuery");
            int lockCount = 0;
            int completeCount = 0;
            // If the lock query is NOOP, lockCount stays 0 and the check below skips the whole
            // delete phase, including the complete query.
            if (lockForDeleteQuery.equals("NOOP") == false) {
                lockCount = stmt.executeUpdate(lockForDeleteQuery);
            }
            if (lockCount > 0) {
                if (selectForDeleteQuery.equals("NOOP") == false) {
                    DocumentDeleter deleter = new CommonDocumentDeleter();
                    deleter.openIndex(indexFileName);
                    // The deleter reads the rows returned by the select and removes the matching
                    // documents from the index file named by IndexFile.
                    deleter.deleteIndex(stmt.executeQuery(selectForDeleteQuery));
                    deleter.closeIndex();
                }
                // The complete query runs whenever the lock touched rows, even if the select step
                // was NOOP.
                completeCount = stmt.executeUpdate(completeDeleteQuery);
                System.out.println("Modify Complete : " + completeCount + " / " + lockCount);
            }
        } catch (Exception e) {
            // The error is printed and not rethrown, so makeIndexOfSection still runs for this
            // section.
            e.printStackTrace();
        }
    }

    public static void makeIndexOfSection(ResourceManager resMgmt, Node sectionNode, boolean bAppend) {
        String indexFileName = null;
        String docBuilderName = null;
        String lockForNewQuery = null;
        String selectForNewQuery = null;
        String completeQuery = null;

        IndexWriter writer = null;
        Statement stmt = null;

        try {
            indexFileName = XMLUtil.getTextValueOf(sectionNode, "IndexFile");
            docBuilderName = XMLUtil.getTextValueOf(sectionNode, "DocumentBuilder");

            lockForNewQuery = XMLUtil.getTextValueOf(sectionNode, "LockForNewQuery");
            selectForNewQuery = XMLUtil.getTextValueOf(sectionNode, "SelectForNewQuery");
            completeQuery = XMLUtil.getTextValueOf(sectionNode, "CompleteQuery");

            stmt = resMgmt.createStatement();
            Date start = new Date();
            int lockCount = 0;
            // Here lockCount is only reported; the select below runs whether or not the lock query
            // was skipped or matched rows.
            if (lockForNewQuery.equals("NOOP") == false) {
                lockCount = stmt.executeUpdate(lockForNewQuery);
            }
            ResultSet rs = stmt.executeQuery(selectForNewQuery);
            // Registering the result set lets freeAllResources close it.
            resMgmt.attachResource(rs);
            // The builder class named in the config is loaded by reflection, so it needs a public
            // no-argument constructor and must implement DocumentBuilder.
            DocumentBuilder builder = (DocumentBuilder) Class.forName(docBuilderName).newInstance();

            // The third argument is create: with rebuild it is true and any existing index at that
            // path is replaced; otherwise documents are appended.
            writer = new IndexWriter(indexFileName, new CJKAnalyzer(), !bAppend);
            while (rs.next()) {
                org.apache.lucene.document.Document doc = builder.newDocument(rs, null);
                writer.addDocument(doc);
            }
            writer.optimize();
            writer.close();
            // Clearing writer after a successful close keeps the catch block from closing it a
            // second time.
            writer = null;
            int completeCount = 0;
            // The complete query runs only after the index has been optimized and closed, so rows
            // are marked done only once their documents are written.
            if (completeQuery.equals("NOOP") == false) {
                completeCount = stmt.executeUpdate(completeQuery);
            }
            System.out.println("Indexing Complete : " + completeCount + " / " + lockCount);
            Date end = new Date();

            System.out.print(end.getTime() - start.getTime());
            System.out.println(" total milliseconds");
        } catch (Exception e) {
            System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
            e.printStackTrace();
            // On failure the writer is closed and every resource the manager holds is released,
            // with any secondary errors ignored.
            try {
                if (writer != null)
                    writer.close();
            } catch (Exception e3) {
            }
            try {
                if (resMgmt != null)
                    resMgmt.freeAllResources();
            } catch (Exception e2) {
            }
        }
    }
}

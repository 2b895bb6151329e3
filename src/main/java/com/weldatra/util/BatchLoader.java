/*
 * Loads records from the XML file named by the first argument into a MySQL database through a
 * ResourceManager. The file is parsed with the inherited parse method. Each CastInfo element is
 * turned into a CastInfoImpl, filled from its DOM node, inserted on the shared connection and
 * committed before the next element is read. The run ends by printing the elapsed time in
 * milliseconds.
 */
package com.weldatra.util;

import com.weldatra.db.ResourceManager;
import com.weldatra.meta.CastInfoImpl;
import com.weldatra.meta.ICastInfo;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class BatchLoader extends SimpleXmlApp {

  public static void main(String[] argv) {
    ResourceManager resMgmt = null;
    try {
      String usage = "java " + BatchLoader.class + " xmlfilename.xml";
      if (argv.length == 0) {
        System.err.println("Usage: " + usage);
        System.exit(1);
      }
      Date t1 = new Date();
      resMgmt = ResourceManager.newInstance("com.mysql.jdbc.Driver",
                                            "jdbc:mysql://localhost/qbox?user=qbox&password=PASSWORD_PLACEHOLDER");
      
      Document doc = parse(argv[0]);
      System.out.println("document : " + doc);
      System.out.println(doc.getTextContent());
      System.out.println(doc.getDocumentElement().getChildNodes().getLength());
      // With auto-commit off, nothing is saved until the commit after each element's insert, so
      // each element is saved on its own and an exception stops the loop with earlier elements
      // already saved.
      resMgmt.getConnection().setAutoCommit(false);
      resMgmt.createStatement();
      
      // getElementsByTagName matches CastInfo elements at any depth under the root, not only its
      // direct children.
      NodeList nl = doc.getDocumentElement().getElementsByTagName("CastInfo");
      int nCount = nl.getLength();
      int nErrorNum = 0;
      for(int i=0; i<nCount; i++) {
        ICastInfo cast = new CastInfoImpl();
        cast.loadFromDOMNode(nl.item(i));
        System.out.println(i + "]Blog:" + cast.getBlogInfo().getBlogID());
        cast.insertToDB(resMgmt.getConnection());
        resMgmt.getConnection().commit();
        cast = null;
      }
      
      Date t2 = new Date();
      // Both dates are in epoch milliseconds, so a start of 1000 and an end of 2500 print 1500.
      System.out.print(t2.getTime() - t1.getTime());
      System.out.println(" total milliseconds");
    } catch (Exception e) {
      System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
      e.printStackTrace();
      // resources are only released after a failure
      try {
        if (resMgmt != null) resMgmt.freeAllResources();
      } catch (Exception e1) {
      }
    }
  }
}

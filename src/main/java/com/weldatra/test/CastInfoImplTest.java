/*
 * Command-line check that parses an XML file and loads its root element into a CastInfoImpl
 * through loadFromDOMNode. It then prints the cast version, the blog vendor, ID and title, and the
 * song title of each BGM item. It finishes by printing the elapsed time in milliseconds.
 */
package com.weldatra.test;

import com.weldatra.meta.CastInfoImpl;
import com.weldatra.meta.IBgm;
import com.weldatra.meta.IBgmList;
import com.weldatra.meta.IBlogInfo;
import com.weldatra.meta.ICastInfo;
import com.weldatra.meta.ISong;
import com.weldatra.util.XMLUtil;

import java.util.Date;

import org.w3c.dom.Document;

public class CastInfoImplTest {

    public static void main(String[] args) {

        try
        {
            String usage = "java " + CastInfoImplTest.class + " xmlfilename.xml";

            // With no file argument, the usage line goes to stderr and the process exits with
            // status 1.
            if (args.length == 0){
                System.err.println("Usage: " + usage);
                System.exit(1);
            }

            // The timing covers parsing, loading and printing.
            Date start = new Date();


            Document document = XMLUtil.parseFromFile(args[0]);

            ICastInfo castInfo = new CastInfoImpl();

            castInfo.loadFromDOMNode(document.getDocumentElement());

            System.out.println("CastInfo version:"+castInfo.getVersion());

            IBlogInfo blogInfo = castInfo.getBlogInfo();

            System.out.println("BlogVendor:"+blogInfo.getBlogVendor());
            System.out.println("BlogID:"+blogInfo.getBlogID());
            System.out.println("BlogTitle:"+blogInfo.getBlogTitle());

            IBgmList bgmList = castInfo.getBgmList();
            int songCount = bgmList.getLength();
            System.out.println("IBgmList.getLength()"+bgmList.getLength());

            // The count is read once before the loop, and items 0 to songCount-1 are fetched by
            // index.
            for (int j = 0; j < songCount; j++){
                ISong songInfo= (ISong)bgmList.getItem(j);

                IBgm bgmInfo = bgmList.getItem(j);

                System.out.println(bgmInfo.getSongTitle());
            }




            Date end = new Date();
            // Prints the difference of the two Date millisecond values; for example, 1500 and 1750
            // prints "250 total milliseconds".
            System.out.print(end.getTime() - start.getTime());
            System.out.println(" total milliseconds");


        } catch (Exception e) {
            // Any exception from parsing, loading or reading is printed with its class, message
            // and stack trace, and main then returns normally.
            System.out.println(
                " caught a " + e.getClass()
                + "\n with message: " + e.getMessage());
            e.printStackTrace();
        }




    }
}

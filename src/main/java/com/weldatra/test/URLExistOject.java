/*
 * Tries to fetch one fixed image URL and prints whether content came back, with SUCCESS or the
 * message of the exception that stopped it.
 */
package com.weldatra.test;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class URLExistOject {
	public static void main(String[] args) {
		
		String processMsg = "SUCCESS";
		boolean fileExist = false;
		
		try {

			URL imageURL = new URL("http://images.example:9090/jacket/Large/90001000/90000007.jpg");
			Object object = imageURL.openConnection().getContent();
			
			if ( object != null ) {
				fileExist = true;
			}
			
		} catch (MalformedURLException me) {
			System.out.println("MalformedURLException : "+me.getMessage());
			me.printStackTrace();
			processMsg = me.getMessage();
			
		} catch (IllegalArgumentException ae) {
			System.out.println("IllegalArgumentException : "+ae.getMessage());
			ae.printStackTrace();
			processMsg = ae.getMessage();
		
		} catch (FileNotFoundException fe) {
			System.out.println("FileNotFoundException : "+fe.getMessage());
			fe.printStackTrace();
			processMsg = fe.getMessage();
		
		} catch (IOException ie) {
			System.out.println("IOException : "+ie.getMessage());
			ie.printStackTrace();
			processMsg = ie.getMessage();
		
		} finally {

			
			// Runs even for uncaught exceptions; processMsg stays SUCCESS unless a catch replaced
			// it, and a message-less exception prints null.
			System.out.println(processMsg);
			
			if ( fileExist ) {
				System.out.println("Exist");
			} else {
				System.out.println("Not Exist");
			}
			
		}
	}
}

/*
 * Checked exception carrying only a message, with no cause attached.
 */
package com.weldatra.meta;

public class XMLObjectException extends Exception{
	public XMLObjectException(String msg){
		super(msg);
	}
}

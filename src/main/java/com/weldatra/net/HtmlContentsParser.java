/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.weldatra.net;

public class HtmlContentsParser{
 	 
}

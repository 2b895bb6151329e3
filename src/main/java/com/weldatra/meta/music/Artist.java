/*
 * Holds a private name and description, with no constructors or accessors.
 */
package com.weldatra.meta.music;

public class Artist {
	private String name;
	private String description;
	
	
}

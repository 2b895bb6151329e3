/*
 * Pairs a 1-based line number with its text for CyworldChecker.compare.
 */
package com.weldatra.net;

class Line{
	int num;
	String contents;
	public Line(int num,String contents){
		this.num = num;
		this.contents = contents;
	}
}

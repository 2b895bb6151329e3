/*
 * Entry point whose main method does nothing when run.
 */
package com.weldatra.lucene;

public class SyncIndexd {
	public static void main(String[] args) {
	}
}

/*
 * Declares a program entry point whose main method does nothing.
 */
package com.weldatra.model;

public class ModelManager {

		public static void main(String[] args) {
		}

}

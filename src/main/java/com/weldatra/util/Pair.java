/*
 * Immutable holder of two objects of any type, either of which may be null.
 */
package com.weldatra.util;

public class Pair {
	private final Object a;
	private final Object b;

	public Pair(Object a, Object b) {
		this.a = a;
		this.b = b;
	}

	public static Pair makePair(Object a, Object b) {
		return new Pair(a, b);
	}

	public Object getA() { return a; }
	public Object getB() { return b; }
}

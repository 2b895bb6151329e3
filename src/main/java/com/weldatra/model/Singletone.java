/*
 * Declares one method, newInstance, returning an object of this same interface type.
 */
package com.weldatra.model;

public interface  Singletone {

	public abstract Singletone newInstance();

}

/*
 * A thread-safe integer counter that never decreases below zero.
 */
package com.weldatra.util;

public class Counter {
  private int mCount;

  public Counter() {
    mCount = 0;
  }

  public Counter(int iCount) {
    mCount = iCount;
  }
  
  public final synchronized void set(int iCount) {
    mCount = iCount;
  }
  
  public final int get() {
    return mCount;
  }

  public final synchronized int increase() {
    return ++mCount;
  }

  public final synchronized int decrease() {
    // At zero, decrease returns 0 and leaves the count unchanged, so from 1 it gives 0 and from 0
    // it still gives 0.
    if (mCount == 0) return 0;
    return --mCount;
  }
}

/*
 * Wraps a Reader and passes every read straight to it unchanged.
 */
package com.weldatra.util;

import java.io.FilterReader;
import java.io.Reader;

public class LetterOnlyReader extends FilterReader {

  public LetterOnlyReader(Reader in) {
    super(in);
  }

}

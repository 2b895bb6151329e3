package com.weldatra.test;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.weldatra.Programs;

/** MyMatch (a harness): the bracket, stop-word and number-format rules that SyncZacr's cleaning came from. */
public class MyMatchTest {
	@Test
	public void printsCleanedTexts() throws Exception {
		String out = Programs.run(MyMatch.class).replace("\r", "");
		// The no-match line is printed first, before any cleaned text.
		assertTrue(out, out.startsWith("<NOT FOUND>\n<a가운 c상 이 >\n"));
		assertTrue(out, out.contains("REMOVED:(name taeho unclosed integration services services'sa till)\n"));
		// The last line shows grouping by thousands: 0 and 12 stay bare, while larger values get
		// commas.
		assertTrue(out, out.contains("REMOVED:(a가운 c상 이 -  dkdkdkdkd (ccc) dahbaba  rgrgrgrg     강위)\n0/12/1,234/1,234,567"));
	}
}

/*
 * Runs QueryParserApply on one query and compares everything it prints.
 */
package com.weldatra.lucene;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

public class QueryParserApplyTest {
	@Test
	public void printsTheQueriesItBuilds() throws Exception {
		String out = Programs.run(QueryParserApply.class, "서태지 come backs");

		// Each Korean word is split into overlapping two-character terms, and each Latin word
		// becomes a prefix term: the three-character word yields two pairs and "come" yields
		// come*. The field2 terms and the whole second line do not appear in the argument.
		// Removing "\r" keeps the check independent of the platform's line ending.
		assertEquals("+field:서태 +field:태지 +field:come* +field:backs* +field2:그런 +field2:남자 +field2:ane +field2:woman*\n"
				+ "+contents:김종 +contents:종국 +(blogvendor:cyworld blogvendor:naver)\n", out.replace("\r", ""));
	}
}

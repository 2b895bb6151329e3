/*
 * Default resource bundle holding the five makestat message keys; a locale-specific subclass with
 * the same base name supplies its own text for these keys, and this one is used when none matches.
 */
package com.weldatra.util.resource;

import java.util.ListResourceBundle;

public class MakeStatRes extends ListResourceBundle {
	protected Object[][] getContents() { return contents; }

	static final Object[][] contents = {
		{"makestat.001", "?1 bloggers are playing ?2 songs from Q~ at this moment!"},
		{"makestat.002", "?1 명이 요청하였습니다."},
		{"makestat.003", "?1 Bloggers"},
		{"makestat.004", "?1 개 블로그에서 방송 중"},
		{"makestat.005", "Your Search Results from Q~"}
	
	};
}

/*
 * Korean-locale variant of the makestat bundle; ResourceBundle picks it for ko_KR and finds the
 * same five keys here.
 */
package com.weldatra.util.resource;

import java.util.ListResourceBundle;

public class MakeStatRes_ko_KR extends ListResourceBundle {
	protected Object[][] getContents() { return contents; }

	static final Object[][] contents = {
		{"makestat.001", "?1명의 블로거가 ?2곡을 방송중 입니다."},
		{"makestat.002", "?1명이 요청하였습니다."},
		{"makestat.003", "?1명"},
		{"makestat.004", "?1개 블로그에서 방송 중"},
		{"makestat.005", "최근 아래와 같은 키워드가 검색되었습니다."}
	};
}

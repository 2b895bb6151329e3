/*
 * Simplified Chinese variant of the makestat bundle, picked for zh_CN and defining the same five
 * keys as the default bundle.
 */
package com.weldatra.util.resource;

import java.util.ListResourceBundle;

public class MakeStatRes_zh_CN extends ListResourceBundle {
	protected Object[][] getContents() { return contents; }

	static final Object[][] contents = {
		{"makestat.001", "?1名博客正在广播 ?2个曲"},
		{"makestat.002", "?1명이 요청하였습니다."},
		{"makestat.003", "?1名"},
		{"makestat.004", "?1个博客中正在播放"},
		{"makestat.005", "搜索到如下关键词"}
	
	};
}

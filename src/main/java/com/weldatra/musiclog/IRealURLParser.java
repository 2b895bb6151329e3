package com.weldatra.musiclog;

/* 
 * URL을 입력으로 받아 송신하고, 응답이 리턴되면
 * 그 응답에 따라 실제 URL을 만들어낸다.
 */
public interface IRealURLParser {
	/**
	 * Values for parse's type argument.
	 */
	public static final int POST = 1;
	public static final int TITLE_IMAGE = 2;
	
	/*type은 행위 ( 포스팅, 타이틀 이미지)을 구분한다. 
	 * 요청해야 할 패턴을 넘겨주고 url을 리턴한다.
	 */
	public String parse(int type, String url, String[] pattern) throws Exception;
}

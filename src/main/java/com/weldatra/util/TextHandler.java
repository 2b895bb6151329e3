/*
 * Static text helpers for replacement, whitespace removal, CJK detection, cutting to a display
 * width, and decoding and encoding XML character references. The width code counts Hangul, CJK
 * ideograph and kana characters as two columns, using the shared isCJK test.
 */
package com.weldatra.util;

public class TextHandler {
	public static String replace(String src, String find, String repl) {
		// A null or empty find returns src unchanged, and a null repl removes each match.
		if (src == null || find == null || find.length() == 0) return src;
		return src.replace(find, repl == null ? "" : repl);
	}

	public static String removeWhitespace(String src) {
		if (src == null) return null;
		StringBuffer sb = new StringBuffer(src.length());
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (!Character.isWhitespace(c))
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Tests one UTF-16 char, so characters outside the Basic Multilingual Plane never count as
	 * CJK.
	 */
	private static boolean isCJK(char c) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return block == Character.UnicodeBlock.HANGUL_SYLLABLES
			|| block == Character.UnicodeBlock.HANGUL_JAMO
			|| block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO
			|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
			|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
			|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
			|| block == Character.UnicodeBlock.HIRAGANA
			|| block == Character.UnicodeBlock.KATAKANA;
	}

	public static boolean IsCJKString(String src) {
		if (src == null) return false;
		for (int i = 0; i < src.length(); i++)
			if (isCJK(src.charAt(i))) return true;
		return false;
	}

	/**
	 * Cuts a text to a display width (CJK characters take two columns) and appends ".." when cut.
	 */
	public static String adjustStringToRestrictedWidth(String src, int width) {
		if (src == null) return "";
		int total = 0;
		for (int i = 0; i < src.length(); i++)
			total += isCJK(src.charAt(i)) ? 2 : 1;
		// Example: width 6 and abcdefgh (8 columns) keep abcd, leaving two columns for the dots,
		// and return abcd.. at 6 columns. A text that fits is returned unchanged.
		if (total <= width) return src;

		int used = 0;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			int w = isCJK(c) ? 2 : 1;
			// A two-column character that would pass width minus 2 ends the cut, so the result can
			// be one column short.
			if (used + w > width - 2) break;
			sb.append(c);
			used += w;
		}
		return sb.append("..").toString();
	}

	public static String unescapeXML(String src) {
		if (src == null || src.indexOf('&') < 0) return src;
		StringBuffer sb = new StringBuffer(src.length());
		int i = 0;
		while (i < src.length()) {
			char c = src.charAt(i);
			int semi = c == '&' ? src.indexOf(';', i) : -1;
			// Only an ampersand followed by 1 to 9 characters and a semicolon is tried as a
			// reference. Anything else, and any name or number that is not decoded, is copied as
			// it is.
			if (semi > i + 1 && semi - i <= 10) {
				String entity = src.substring(i + 1, semi);
				String decoded = null;
				if (entity.equals("amp")) decoded = "&";
				else if (entity.equals("lt")) decoded = "<";
				else if (entity.equals("gt")) decoded = ">";
				else if (entity.equals("quot")) decoded = "\"";
				else if (entity.equals("apos")) decoded = "'";
				else if (entity.startsWith("#")) {
					try {
						// Uses hexadecimal after #x or #X and decimal otherwise. A bad number or
						// code point raises IllegalArgumentException, including
						// NumberFormatException, and the text is kept literally.
						int code = entity.startsWith("#x") || entity.startsWith("#X")
							? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
						decoded = new String(Character.toChars(code));
					} catch (IllegalArgumentException e) {
						decoded = null;
					}
				}
				if (decoded != null) {
					sb.append(decoded);
					// Decoding takes a single pass, so &amp;lt; becomes &lt;, not <.
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * Turns &, <, >, double quote and single quote into entity references; null gives an empty
	 * string.
	 */
	public static String replaceHtmlToText(String src) {
		if (src == null) return "";
		StringBuffer sb = new StringBuffer(src.length());
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}

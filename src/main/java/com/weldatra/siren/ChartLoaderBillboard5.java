/*
 * Loads weekly Billboard chart text files from one directory into the QMChart table, one row per
 * parsed line. load takes each file's chart date from the first ten characters of its name. It
 * then passes the file to loadFile along with two prepared inserts that it shares across all
 * files. Lines whose weeks, title or artist cannot be split out, or whose insert fails, go to
 * QMChartFailLog instead. Any file yielding fewer than 100 rows also gets a QMChartLog entry, and
 * load returns the total of rows inserted into QMChart.
 */
package com.weldatra.siren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChartLoaderBillboard5 extends ChartLoader {
	@Override
	public int load(Connection conn, String homeDirectory) throws Exception {
		int loadCount = 0;
		int totalCount = 0;
		PreparedStatement ptmt = null;
		PreparedStatement failptmt = null;
		Statement stmt = null;

		String Query = "INSERT INTO QMChart (chartNM, rankDT, rankThis, rankLast, weeks, artistNM, trackNM) VALUES ('billboard', ?, ?, ?, ?, ?, ?)";
		String failQuery = "INSERT INTO QMChartFailLog (chartNM, rankDT, rankThis, rankLast, weeks, artistNM, trackNM) VALUES ('billboard', ?, ?, ?, ?, ?, ?)";

		try {
			// Adds a trailing separator so file names can be appended directly. An empty
			// homeDirectory throws here, and the catch below rethrows it.
			if (homeDirectory.charAt(homeDirectory.length() - 1) != File.separatorChar) {
				homeDirectory = homeDirectory + File.separator;
			}

			File dirFile = new File(homeDirectory);
			String[] fileList = dirFile.list();

			// list() gives null when the path is not a readable directory, so that case and an
			// empty directory both return 0 before any statement is prepared.
			if (fileList == null || fileList.length == 0) {
				return totalCount;
			}

			ptmt = conn.prepareStatement(Query);
			failptmt = conn.prepareStatement(failQuery);
			stmt = conn.createStatement();

			for (int i = 0; i < fileList.length; i++) {
				// Every file name must have at least ten characters, and a shorter one aborts the
				// whole load through the catch. Files are taken in whatever order list() returned.
				String rankDT = fileList[i].substring(0, 10);

				loadCount = loadFile(ptmt, homeDirectory + fileList[i], rankDT, failptmt);
				// A file producing, say, 87 rows is logged with loadCNT 87, while one producing
				// 100 or more is not logged. Single quotes in the date are doubled so they cannot
				// end the SQL literal.
				if (loadCount < 100) {
					Query = "INSERT INTO QMChartLog (chartNM, rankDT, loadCNT, createDT) VALUES ('billboard', '" + rankDT.replace("'", "''") + "', " + loadCount + ", getdate())";
					stmt.executeUpdate(Query);
				}

				totalCount += loadCount;
			}
		} catch (Exception e) {
			// Only the message survives the rethrow, not the original stack trace. Rows already
			// inserted are not undone by this method.
			throw new Exception("load : " + e.getMessage());
		} finally {
			// Each close has its own try, so a failing close does not skip the others.
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ee) {
			}
			try {
				if (ptmt != null)
					ptmt.close();
			} catch (Exception ee) {
			}
			try {
				if (failptmt != null)
					failptmt.close();
			} catch (Exception ee) {
			}
		}

		return totalCount;
	}

	/**
	 * Returns how many rows this file added to QMChart. A read error, or a failing fail-log
	 * insert, is printed and ends reading early, and the count so far is still returned.
	 */
	private int loadFile(PreparedStatement ptmt, String fileName, String rankDT, PreparedStatement failptmt) {
		int lineCount = 0;
		int thisRank;
		int lastRank;
		String trackNM;
		// Kept across lines, so a fail-log row written before this line's artist is parsed carries
		// the previous line's artist, or empty for the first line.
		String artistNM = "";
		String fullname = "";
		int weeks;

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(fileName));

			String sLine;
			// Matches optional spaces, this week's rank with an optional T that is dropped, last
			// week's rank or "--", then the rest of the line. Because (.+) runs to the end of the
			// line, each line yields at most one match.
			Pattern pattern = Pattern.compile("[\\s]*([\\d]+)T?[\\s]+([\\d]+|\\-\\-)[\\s]+(.+)");
			Matcher matcher;

			while ((sLine = br.readLine()) != null) {
				matcher = pattern.matcher(sLine);
				while (matcher.find()) {
					thisRank = Integer.parseInt(matcher.group(1));
					String fieldValue = matcher.group(2);

					if (fieldValue.equals("--")) {
						lastRank = 0;
					} else {
						lastRank = Integer.parseInt(fieldValue);
					}

					trackNM = matcher.group(3).trim();

					// weeks 구하기. (노래제목에서 weeks뒷자리를 정제함.)
					int weeksIndex = 0;
					weeks = 0;

					// Weeks are the leading digits after the last " - ", e.g. "HELLO WORLD Adele -
					// 12" gives 12. With no digits there, parseInt("") throws and the line goes to
					// the fail log.
					weeksIndex = trackNM.lastIndexOf(" - ");

					try {
						String tempStr = trackNM.substring(weeksIndex + 3).trim();
						String tempWeeks = "";
						char tempChar;

						for (int n = 0; n < tempStr.length(); n++) {
							tempChar = tempStr.charAt(n);
							if ('0' <= tempChar && tempChar <= '9')
								tempWeeks += tempChar;
							else
								break;
						}

						weeks = Integer.parseInt(tempWeeks);
						trackNM = trackNM.substring(0, weeksIndex);

						// 아티스트 이름을 구한다.
						int i = 0;
						int spaceIndex = 0;
						boolean find = false;

						// Stops at the first lowercase letter and keeps the last space before it.
						// For "HELLO WORLD Adele" that is index 11, so the track is "HELLO WORLD"
						// and the artist is "Adele". Without a lowercase letter the split is at
						// the last space, and with no space at all it is at index 0.
						for (i = 0; i < trackNM.length() && !find; i++) {
							tempChar = trackNM.charAt(i);

							if (tempChar == ' ') {
								spaceIndex = i;
							}

							if ('a' <= tempChar && tempChar <= 'z') {
								find = true;
							}
						}

						artistNM = trackNM.substring(spaceIndex + 1);
						trackNM = trackNM.substring(0, spaceIndex);

						ptmt.setString(1, rankDT);
						ptmt.setInt(2, thisRank);
						ptmt.setInt(3, lastRank);
						ptmt.setInt(4, weeks);
						ptmt.setString(5, artistNM);
						ptmt.setString(6, trackNM);
						// executeUpdate returns rows affected, so lineCount counts inserted rows.
						lineCount += ptmt.executeUpdate();

					} catch (Exception pe) {
						failptmt.setString(1, rankDT);
						failptmt.setInt(2, thisRank);
						failptmt.setInt(3, lastRank);
						failptmt.setInt(4, weeks);
						failptmt.setString(5, artistNM);
						failptmt.setString(6, trackNM);
						failptmt.executeUpdate();
					}
				}
			}

		} catch (Exception pe) {
			pe.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception ee) {
			}
		}

		return lineCount;
	}

	/**
	 * Renders each char as four uppercase hex digits separated by spaces, e.g. "A" and "é" give
	 * "0041 00E9". An empty string gives "".
	 */
	public String hexString(String str) {
		StringBuffer sBuf = new StringBuffer();

		for (int i = 0; i < str.length(); i++) {
			if (sBuf.length() > 0)
				sBuf.append(" ");

			String hex = Integer.toHexString(((int) str.charAt(i)) & 0xffff);
			for (int j = 0; j < 4 - hex.length(); j++)
				sBuf.append("0");

			sBuf.append(hex.toUpperCase());
		}

		return (new String(sBuf));
	}
}

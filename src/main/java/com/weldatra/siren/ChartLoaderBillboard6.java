/*
 * Loads Billboard chart text files from a directory into QMChart, one row per matched line. Each
 * line holds this week's rank, then last week's rank or new/re-entry, then weeks on chart, then
 * "title - artist". load takes the chart date from the first ten characters of each file name and
 * passes one shared prepared insert to loadFile. It writes a QMChartLog row for any file yielding
 * fewer than 100 rows. Lines lacking a " - " separator, or whose insert fails, are skipped rather
 * than logged to a table.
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

public class ChartLoaderBillboard6 extends ChartLoader {
	@Override
	public int load(Connection conn, String homeDirectory) throws Exception {
		int loadCount = 0;
		int totalCount = 0;
		PreparedStatement ptmt = null;
		Statement stmt = null;

		String Query = "INSERT INTO QMChart (chartNM, rankDT, rankThis, rankLast, weeks, artistNM, trackNM) VALUES ('billboard', ?, ?, ?, ?, ?, ?)";

		try {
			if (homeDirectory.charAt(homeDirectory.length() - 1) != File.separatorChar) {
				homeDirectory = homeDirectory + File.separator;
			}

			File dirFile = new File(homeDirectory);
			String[] fileList = dirFile.list();

			// A null list (not a readable directory) or an empty one returns 0 before anything is
			// prepared.
			if (fileList == null || fileList.length == 0) {
				return totalCount;
			}

			ptmt = conn.prepareStatement(Query);
			stmt = conn.createStatement();

			for (int i = 0; i < fileList.length; i++) {
				// A file name shorter than ten characters throws and aborts the whole load via the
				// catch.
				String rankDT = fileList[i].substring(0, 10);

				loadCount = loadFile(ptmt, homeDirectory + fileList[i], rankDT);

				// A file yielding fewer than 100 rows is logged with its count. The date's single
				// quotes are doubled to keep the SQL literal intact.
				if (loadCount < 100) {
					Query = "INSERT INTO QMChartLog (chartNM, rankDT, loadCNT, createDT) VALUES ('billboard', '" + rankDT.replace("'", "''") + "', " + loadCount + ", getdate())";
					stmt.executeUpdate(Query);
				}

				totalCount += loadCount;
			}
		} catch (Exception e) {
			throw new Exception("load : " + e.getMessage());
		} finally {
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
		}

		return totalCount;
	}

	/**
	 * Returns rows inserted for this file. Any error outside the per-row insert ends reading
	 * silently with the count so far.
	 */
	private int loadFile(PreparedStatement ptmt, String fileName, String rankDT) {
		int lineCount = 0;
		int thisRank;
		int lastRank;
		String trackNM;
		String artistNM;
		int weeks;

		try {
			BufferedReader br = new BufferedReader(new FileReader(fileName));

			String sLine;
			// For example, "7 new entry Song - Artist" gives rank 7, last rank "new" and weeks
			// "entry". Group 4 runs to the line's end or its first '$'.
			Pattern pattern = Pattern.compile("[\\s]*([0-9]+)T?[\\s]+([0-9]+|new|re-entry)[\\s]+([0-9]+|entry)[\\s]+([^$]+)");
			Matcher matcher;

			while ((sLine = br.readLine()) != null) {
				matcher = pattern.matcher(sLine);
				while (matcher.find()) {
					thisRank = Integer.parseInt(matcher.group(1));
					String fieldValue = matcher.group(2);

					if (fieldValue.equals("new") || fieldValue.equals("re-entry")) {
						lastRank = 0;
					} else {
						lastRank = Integer.parseInt(fieldValue);
					}

					fieldValue = matcher.group(3);
					// "entry" only appears as the second word of "new entry", which counts as a
					// first week.
					if (fieldValue.equals("entry")) {
						weeks = 1;
					} else {
						weeks = Integer.parseInt(fieldValue);
					}

					trackNM = matcher.group(4).trim();

					// Splits at the last " - ", e.g. "Bad Guy - Some Artist" gives track "Bad Guy"
					// and artist "Some Artist". A missing separator (-1) or one at index 0 drops
					// the line unlogged.
					int index = trackNM.lastIndexOf(" - ");

					if (index > 0 && index < trackNM.length()) {
						artistNM = trackNM.substring(index + 3).trim();
						trackNM = trackNM.substring(0, index).trim();

						try {
							ptmt.setString(1, rankDT);
							ptmt.setInt(2, thisRank);
							ptmt.setInt(3, lastRank);
							ptmt.setInt(4, weeks);
							ptmt.setString(5, artistNM);
							ptmt.setString(6, trackNM);
							lineCount += ptmt.executeUpdate();
						} catch (Exception pe) {
							// A failed insert is printed with the date and rank, and the file
							// keeps loading.
							System.out.println("파일 :" + rankDT + " ERROR LINE<" + thisRank + ">" + pe.getMessage());
						}
					}
				}
			}

			br.close();
		} catch (Exception pe) {
		}

		System.out.println("== FileName <" + fileName + "> LineCount<" + lineCount + ">");

		return lineCount;
	}

	/**
	 * Each char becomes four uppercase hex digits joined by spaces; an empty input gives "".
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

/*
 * Imports a directory of Billboard chart text files into QMChart. load lists the directory, takes
 * each file name's first ten characters as the rank date and hands the file to loadFile, which
 * inserts each matching line through one shared prepared statement and returns how many rows it
 * added. A file adding fewer than 100 rows also gets a QMChartLog entry, and load returns the sum
 * over all files. Each chart line here names the title and artist with the character U+FFFD
 * between them.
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

public class ChartLoaderBillboard1 extends ChartLoader {

	public ChartLoaderBillboard1() {
	}

	public int load(Connection pConn, String pDir) throws Exception
	{
		int loadCount = 0;
		int totalCount = 0;
		PreparedStatement ptmt = null;
		Statement stmt = null;
		String Query = 
			"INSERT INTO QMChart" +
			" (chartNM, rankDT, rankThis, rankLast, weeks, artistNM, trackNM) VALUES ('billboard', ?, ?, ?, ?, ?, ?)";

		try {
			// Needed because file names are appended straight onto pDir; an empty pDir fails at
			// charAt and surfaces as a load exception.
			if (pDir.charAt(pDir.length() - 1) != File.separatorChar) {
				pDir += File.separator;
			}
			File dirFile = new File(pDir);
			String[] fileList = dirFile.list();
			// list() gives null when pDir is not a readable directory; that case and an empty
			// directory return 0 before any statement is prepared.
			if (fileList == null || fileList.length == 0) return totalCount;
			
			ptmt = pConn.prepareStatement(Query);
			stmt = pConn.createStatement();
			int idx = 0;
			while (idx < fileList.length) {
				// A file name shorter than ten characters throws here, which aborts the remaining
				// files.
				String rankDT = fileList[idx].substring(0, 10);
				loadCount = loadFile(ptmt, pDir + fileList[idx], rankDT);
				// Counts under 100 are logged, including 0 when the file could not be read; the
				// date is concatenated into the SQL, so its quotes are doubled.
				if (loadCount < 100) {
					Query =
						"INSERT INTO QMChartLog" +
						" (chartNM, rankDT, loadCNT, createDT) VALUES ('billboard', '" +
						rankDT.replace("'", "''") +
						"', " +
						loadCount +
						", getdate())";
					stmt.executeUpdate(Query);
				}
				totalCount += loadCount;
				idx++;
			}
			return totalCount;
		} catch(Exception e) {
			throw new Exception("load : " + e.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close();
			} catch(Exception e1) {}
			try {
				if (ptmt != null) ptmt.close();
			} catch(Exception e2) {}
		}
	}

	private int loadFile(PreparedStatement ptmt, String fileName, String rankDT)
	{
		int lineCount = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(fileName));
			// Groups: rank with an optional T, last rank or new/re-entry, weeks or entry, then the
			// rest of the line; e.g. "7 new entry Title, U+FFFD, Name" gives rank 7, last rank 0,
			// weeks 1.
			Pattern pattern = Pattern.compile("[\\s]*([0-9]+)T?[\\s]+([0-9]+|new|re-entry)[\\s]+([0-9]+|entry)[\\s]+([^$]+)");
			String sLine;
			while ((sLine = br.readLine()) != null)
			{
				Matcher matcher = pattern.matcher(sLine);
				while (matcher.find())
				{
					int thisRank = Integer.parseInt(matcher.group(1));

					int lastRank = 0;
					String lrStr = matcher.group(2);
					if (!lrStr.equals("new") && !lrStr.equals("re-entry"))
						lastRank = Integer.parseInt(lrStr);

					int weeks = 1;
					String wkStr = matcher.group(3);
					if (!wkStr.equals("entry"))
						weeks = Integer.parseInt(wkStr);
						
					String trackNM = matcher.group(4).trim();
					int idx = trackNM.lastIndexOf('\ufffd');
					// Lines with no U+FFFD (-1), or with one at position 0 that would leave the
					// title empty, are skipped without a row.
					if (idx <= 0 || idx >= trackNM.length()) continue;
					String artistNM = trackNM.substring(idx+1).trim();
					trackNM = trackNM.substring(0, idx).trim();

					try {
						ptmt.setString(1, rankDT);
						ptmt.setInt(2, thisRank);
						ptmt.setInt(3, lastRank);
						ptmt.setInt(4, weeks);
						ptmt.setString(5, artistNM);
						ptmt.setString(6, trackNM);
						lineCount += ptmt.executeUpdate();
					} catch(Exception e1) {
						e1.printStackTrace();
					}
				}
			}
			// Any read or number-parse error jumps past this to the empty catch, so loadFile
			// returns the rows inserted up to that point.
			br.close();
		} catch(Exception e) {
		}
		System.out.println("== FileName <" + fileName + "> LineCount<" + lineCount + ">");
		return lineCount;
	}
	
	/**
	 * Renders each UTF-16 char as four uppercase hex digits, space-separated; e.g. "Ab" gives
	 * "0041 0062".
	 */
	public String hexString(String strData) {
		StringBuffer sBuf = new StringBuffer();
		for (int i = 0; i < strData.length(); i++) {
			if (sBuf.length() > 0) {
				sBuf.append(" ");
			}
			String s = Integer.toHexString((int)strData.charAt(i) & 0xFFFF);
			for (int j = 0; j < 4-s.length(); j++) {
				sBuf.append("0");
			}
			sBuf.append(s.toUpperCase());
		}
		return new String(sBuf);
	}
}

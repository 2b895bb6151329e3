/*
 * Imports Billboard chart text files whose entries span two or three lines into QMChart. load
 * works per file: the first ten characters of the name become the rank date, both inserts are
 * prepared once, files adding under 100 rows get a QMChartLog row, and the total is returned.
 * loadFile reads a rank line holding the title, then an artist line ending in a weeks count; when
 * the title wraps, the artist line is the third. Entries whose artist line is not found go to
 * QMChartFailLog.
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

public class ChartLoaderBillboard4 extends ChartLoader {

	public ChartLoaderBillboard4() {
	}

	public int load(Connection pConn, String pDir) throws Exception
	{
		int loadCount = 0;
		int totalCount = 0;
		PreparedStatement ptmt = null, failptmt = null;
		Statement stmt = null;
		String Query = 
			"INSERT INTO QMChart" +
			" (chartNM, rankDT, rankThis, rankLast, weeks, artistNM, trackNM) VALUES ('billboard', ?, ?, ?, ?, ?, ?)";
		String failQuery =
			"INSERT INTO QMChartFailLog" +
			" (chartNM, rankDT, rankThis, rankLast, weeks, artistNM, trackNM) VALUES ('billboard', ?, ?, ?, ?, ?, ?)";

		try {
			if (pDir.charAt(pDir.length() - 1) != File.separatorChar) {
				pDir += File.separator;
			}
			File dirFile = new File(pDir);
			String[] fileList = dirFile.list();
			if (fileList == null || fileList.length == 0) return totalCount;
			
			ptmt = pConn.prepareStatement(Query);
			failptmt = pConn.prepareStatement(failQuery);
			stmt = pConn.createStatement();
			int idx = 0;
			while (idx < fileList.length) {
				String rankDT = fileList[idx].substring(0, 10);
				loadCount = loadFile(ptmt, pDir + fileList[idx], rankDT, failptmt);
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
			try {
				if (failptmt != null) failptmt.close();
			} catch(Exception e3) {}
		}
	}

	private int loadFile(PreparedStatement ptmt, String fileName, String rankDT, PreparedStatement failptmt)
	{
		int thisRank = 0, lastRank = 0, weeks = 0;
	    int lineCount = 0;
	    String trackNM = "", artistNM = "";
		try {
			BufferedReader br = new BufferedReader(new FileReader(fileName));
			// e.g. "1 3 Song Title" gives rank 1, last rank 3 and title "Song Title"; a T may
			// follow either number and -- marks no last rank.
			Pattern pattern1 = Pattern.compile("([\\d]+)T?[\\s]+([0-9]+|--)T?[\\s]+(.+)");
			// Artist text up to an opening parenthesis, a parenthesized part, a hyphen and the
			// weeks; e.g. "Some Artist (X) - 9" gives artist "Some Artist" and weeks 9.
			Pattern pattern2 = Pattern.compile("[\\s]*([^\\(]*)[\\s]*\\([^\\)]*\\)[\\s]*-[\\s]*([\\d]+)");
			// Applied to a wrapped title line: captures everything after its leading whitespace.
			Pattern pattern3 = Pattern.compile("[\\s]+(.+)");
			String sLine1, sLine2;
			while ((sLine1 = br.readLine()) != null)
			{
				Matcher matcher = pattern1.matcher(sLine1);
				// thisRank holds the previous entry's rank, starting at 0 per file, so once an
				// entry ranked above 100 is handled, the rest of the file is still read but
				// nothing more is stored. The next line is read only after a rank line matches,
				// and lines consumed as artist or continuation lines are never tested as rank
				// lines.
				while (matcher.find() && thisRank <= 100 && (sLine2 = br.readLine()) != null)
				{
					Matcher matcher2 = pattern2.matcher(sLine2);
					// Two-line entry: title on the rank line, artist and weeks on the next.
					if (matcher2.find()) {
						thisRank = Integer.parseInt(matcher.group(1));
						// 지난주 순위
						String lrStr = matcher.group(2);
						if (lrStr.equals("--")) {
						    lastRank = 0;
						} else {
							lastRank = Integer.parseInt(lrStr);
						}
						trackNM = matcher.group(3).trim();
						artistNM = matcher2.group(1).trim();
						weeks = Integer.parseInt(matcher2.group(2));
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
					} else {
						// The second line is not an artist line, so it is treated as the rest of a
						// wrapped title and the third line is tried as the artist line; at end of
						// file nothing is written.
						String sLine3 = br.readLine();
						if (sLine3 != null) {
							Matcher matcher3 = pattern2.matcher(sLine3);
							if (matcher3.find()) {
								Matcher matcher4 = pattern3.matcher(sLine2);
								// 현재순위
								thisRank = Integer.parseInt(matcher.group(1));
								// 지난주 순위
								String lrStr = matcher.group(2);
								if (lrStr.equals("--")) {
								    lastRank = 0;
								} else {
									lastRank = Integer.parseInt(lrStr);
								}
								artistNM = matcher3.group(1).trim();
								weeks = Integer.parseInt(matcher3.group(2));
								if (matcher4.find()) {
									// The pieces are joined directly, so a space between them
									// survives only if the rank line ends with one.
									trackNM = matcher.group(3) + matcher4.group(1);
									trackNM = trackNM.trim();
								}
								// Unlike the two-line case, insert errors here and in the fail
								// branch are not caught locally: they reach the outer catch, which
								// prints them and stops reading this file.
								ptmt.setString(1, rankDT);
						    	ptmt.setInt(2, thisRank);
						    	ptmt.setInt(3, lastRank);
						    	ptmt.setInt(4, weeks);
						    	ptmt.setString(5, artistNM);
						    	ptmt.setString(6, trackNM);
						    	lineCount += ptmt.executeUpdate();
							} else {
								// 현재순위
								thisRank = Integer.parseInt(matcher.group(1));
								// 지난주 순위
								String lrStr = matcher.group(2);
								if (lrStr.equals("--")) {
								    lastRank = 0;
								} else {
									lastRank = Integer.parseInt(lrStr);
								}
								trackNM = matcher.group(3).trim();
								// No artist line within two lines: the rank and first title line
								// are logged with weeks 0 and an empty artist, and the third line
								// is consumed without being tested as a rank line.
								weeks = 0; artistNM = "";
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
				}
			}
			br.close();
		} catch(Exception e) {
			// The error is printed, and the rows inserted before it are still returned.
			e.printStackTrace();
		}
		System.out.println("== FileName <" + fileName + "> LineCount<" + lineCount + ">");
		return lineCount;
	}
	
	/**
	 * Shows each char's UTF-16 code as four uppercase hex digits, space-separated; e.g. "A" gives
	 * "0041".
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

/*
 * Imports a directory of Billboard chart text files into QMChart, routing lines whose title and
 * artist cannot be split into QMChartFailLog instead. load prepares both insert statements once,
 * derives the rank date from each file name's first ten characters and passes both statements to
 * loadFile; files adding fewer than 100 QMChart rows are noted in QMChartLog, and the summed count
 * is returned. loadFile finds where the artist begins from the first lowercase letter in the
 * combined title-and-artist text.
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

public class ChartLoaderBillboard3 extends ChartLoader {

	public ChartLoaderBillboard3() {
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
				// Only QMChart inserts count here; fail-log rows do not raise loadCount.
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
		int lineCount = 0;
		int thisRank = 0;
	    int lastRank = 0;
	    int weeks = 0;
	    int fidx = 0;
	    int lowIdx = 0;
	    String trackNM = "";
	    String artistNM = "";
		try {
			BufferedReader br = new BufferedReader(new FileReader(fileName));
			// Groups: rank, last rank or --, text before the first hyphen (title and artist
			// together), weeks after "- ", then at least one more character; e.g. "4 -- SONG Name
			// - 3 x" gives rank 4, last rank 0, text "SONG Name ", weeks 3.
			Pattern pattern = Pattern.compile("[\\s]*([\\d]+)[\\s]+([\\d]+|\\-\\-)[\\s]+([^\\-]*)\\-[\\s]+([0-9]+)([^$]+)");
			String sLine;
			while ((sLine = br.readLine()) != null)
			{
				Matcher matcher = pattern.matcher(sLine);
				while (matcher.find())
				{
					// Reset so a failed split logs an empty artist rather than the previous row's.
					trackNM = "";
					artistNM = "";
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
					weeks = Integer.parseInt(matcher.group(4));
				    lowIdx = 0;
					// fidx makes only the first lowercase letter's index count.
					fidx = 0;
					Pattern lowPattern = Pattern.compile("[a-z]");
					if (trackNM.length() > 0) {
						for (int i=0; i<trackNM.length(); i++) {
							Matcher lowMatcher = lowPattern.matcher(String.valueOf(trackNM.charAt(i)));
							while (lowMatcher.find()) {
								if (fidx == 0) {
									fidx += 1;
									lowIdx = i;
								}
							}
						}
					}
					try {
						// e.g. "SONG TITLE Artist Name" has its first lowercase letter at 12, so
						// the artist starts at 11 ("Artist Name") and the title ends before the
						// space at 10 ("SONG TITLE").
						artistNM = trackNM.substring(lowIdx-1, trackNM.length());
						trackNM = trackNM.substring(0, lowIdx-2);
					} catch(Exception e) {
						// With no lowercase letter, or one at position 0, lowIdx stays 0 and
						// substring(-1) throws, so the row lands here with an empty artist and the
						// whole text as title; an error in this insert is not caught locally and
						// ends reading of the file.
						failptmt.setString(1, rankDT);
				    	failptmt.setInt(2, thisRank);
				    	failptmt.setInt(3, lastRank);
				    	failptmt.setInt(4, weeks);
				    	failptmt.setString(5, artistNM);
				    	failptmt.setString(6, trackNM);
						failptmt.executeUpdate();
					}
					try {
						// lowIdx 0 marks an unsplit row already sent to the fail log, keeping it
						// out of QMChart.
						if (lowIdx != 0) {
				    		ptmt.setString(1, rankDT);
				    		ptmt.setInt(2, thisRank);
				    		ptmt.setInt(3, lastRank);
				    		ptmt.setInt(4, weeks);
				    		ptmt.setString(5, artistNM);
				    		ptmt.setString(6, trackNM);
				    		lineCount += ptmt.executeUpdate();
						}
			    	} catch(Exception e1) {
				    	e1.printStackTrace();
			    	}
				}
			}
			// Any exception reaching the outer catch is discarded, returning the rows counted so
			// far.
			br.close();
		} catch(Exception e) {
		}
		System.out.println("== FileName <" + fileName + "> LineCount<" + lineCount + ">");
		return lineCount;
	}
	
	/**
	 * Formats each UTF-16 char as four uppercase hex digits joined by spaces.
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

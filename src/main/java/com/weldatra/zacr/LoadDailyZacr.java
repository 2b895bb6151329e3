/*
 * Imports upload directories one at a time into the destination database. loadDailyZacrData reads
 * the last successful work date from z_dailyload and asks findWorkDate for the next existing
 * hourly or daily directory. For each one it files the jacket images into numbered subfolders,
 * copies them to the jacket directory, and merges the directory's data.mdb tables through the
 * loadMeta methods. Each loader reads one source table and, per row, either deletes the
 * destination row when acd is 'D' or writes it. The DBType field, set once in the constructor,
 * chooses SQL Server or MySQL syntax in every statement. One result row is logged per work date,
 * and the run stops at the first failure.
 */
package com.weldatra.zacr;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Holds no connection between calls: loadDailyZacrData opens and closes the destination
 * connection, and loadMetadataToDatabase opens and closes each source file, so one instance can be
 * run again.
 */
public class LoadDailyZacr {

	/**
	 * Supplies the upload root, the jacket target directory, the DBMS name and destination
	 * connections; the two directory values are joined to other path parts with no separator in
	 * between, so each has to end with one.
	 */
	LoadZacrConf conf;
	/**
	 * Lower-cased table names of the data.mdb currently being loaded; replaced for each work date
	 * and used only to decide which loaders run.
	 */
	Vector metaTables;
	/**
	 * Any DBMS name other than the two recognised ones leaves this at 0, so MySQL syntax is
	 * generated.
	 */
	int DBType = 0; // mysql=0, mssql=1
	
	/**
	 * The name comparison is case-sensitive, so a value such as 'mysql' or 'MsSql' matches neither
	 * branch and keeps the default 0.
	 */
	public LoadDailyZacr(LoadZacrConf oConf) {
		this.conf = oConf;
		String DBMSName = conf.getDBMSName();
    	if (DBMSName.equals("MySQL")) {
    		DBType = 0;
    	} else if (DBMSName.equals("MSSQL")) {
    		DBType = 1;
    	}
		metaTables = new Vector();
	}
	
	/**
	 * Returns the first work date after lastDate whose upload directory exists. The result is
	 * yyyyMMddHH for an hourly directory, or yyyyMMdd for a daily directory found at midnight. It
	 * returns an empty string when lastDate cannot be read or when no directory turns up before
	 * the current time. lastDate may be either 8 or 10 digits long.
	 */
	public String findWorkDate(String lastDate) {
		
		int iLength = 0;
		String workDate = "";		
		try {
			// The whole value must parse as an int, so non-digits or digits beyond the int range,
			// such as 2200010100, give length 0 and an empty result.
			Integer.parseInt(lastDate);
			iLength = lastDate.length();
		} catch(Exception e) {
			iLength = 0;
		}
		
		// Fewer than eight characters cannot hold yyyyMMdd, so no search is made.
		if (iLength < 8) return workDate;
		
		int iYear = 0;
		int iMonth = 0;
		int iDay = 0;
		int iHour = 0;
		
		try {
			iYear = Integer.parseInt(lastDate.substring(0,4));
		} catch(Exception e) {
			iYear = 0;
		}
		
		try {
			iMonth = Integer.parseInt(lastDate.substring(4,6));
		} catch(Exception e) {
			iMonth = 0;
		}
		
		try {
			iDay = Integer.parseInt(lastDate.substring(6,8));
		} catch(Exception e) {
			iDay = 0;
		}
		
		// Only a value longer than eight characters carries an hour; a nine-character value makes
		// substring(8,10) throw, which the catch turns into hour 0.
		if (lastDate.length() > 8) {
			try {
				iHour = Integer.parseInt(lastDate.substring(8,10));
			} catch(Exception e) {
				iHour = 0;
			}						
		}
		
		// A year, month or day that is zero or negative, for example from 20240015, skips the
		// search and returns the empty workDate.
		if (iYear > 0 && iMonth > 0 && iDay > 0) {
			
			Calendar nowCalendar = Calendar.getInstance();			
			// GregorianCalendar months are zero-based, hence iMonth-1; minutes and seconds start
			// at zero, so every step lands exactly on an hour.
			Calendar calendar = new GregorianCalendar(iYear, iMonth-1, iDay, iHour, 0, 0);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH");
			String nextFile = "";
			File file = null;		
			// step hour by hour until an upload directory (hourly or daily at midnight) exists or now is reached
			while(true) {
				// Advancing before the first check makes the search start after lastDate. Example:
				// lastDate 2024031523 starts at 23:00 on 15 March, so the first candidate is
				// 2024031600.
				calendar.add(Calendar.HOUR_OF_DAY, 1);
				workDate = formatter.format(calendar.getTime());
				
				nextFile = conf.zacrUploadDir + workDate;
				file = new File(nextFile);
				
				// At midnight a missing hourly directory falls back to the day directory. In the
				// example, a missing 2024031600 leads to checking 20240316, which becomes the
				// result if present. A later call with 20240316 starts at 00:00, so 2024031601 is
				// checked next.
				if (!file.exists()) {
					if (calendar.get(Calendar.HOUR_OF_DAY) == 0) {
						workDate = workDate.substring(0,8);
						nextFile = conf.zacrUploadDir + workDate;
						file = new File(nextFile);
						
						if (!file.exists()) {
							workDate = "";
						}
					} else {
						workDate = "";
					}					
				} 
			
				// The loop ends on a hit or once the candidate reaches the time taken at entry; in
				// the latter case workDate is empty, which ends the caller's loop. Each pass costs
				// one or two File.exists checks, so a lastDate far in the past is scanned hour by
				// hour up to now.
				if (workDate.length() > 0 || calendar.getTimeInMillis() >= nowCalendar.getTimeInMillis()) {
					break;
				}
			}						
		}

		return workDate;
	}
	
	/**
	 * Copies the upload's image/jacket tree into the 'jacket' folder under zacrJacketDir and turns
	 * a false return from FileUtil.copyDirectory into an exception, which the caller records as
	 * N2. The caller runs it after changeImagePosition, so the copied tree already holds the
	 * per-thousand subfolders.
	 */
	public void copyJacketToImageServer(String workDate) throws Exception {

		String srcDir = conf.zacrUploadDir + workDate + File.separator + "image" + File.separator + "jacket";
		String dstDir = conf.zacrJacketDir + "jacket";		
		boolean success = FileUtil.copyDirectory(srcDir, dstDir);
		if (!success) {
			throw new Exception("Failure copy jacket images...");
		}
		
	}

	/**
	 * Moves each image in the large and small jacket folders into a subfolder named by its id
	 * rounded up to a multiple of 1000 and padded to eight digits. Example: 12345.jpg gives
	 * 12.345, ceiling 13, then 13000 and folder 00013000; 1000.jpg goes to 00001000 and 1001.jpg
	 * to 00002000. If a folder is missing, list() returns null and that folder is skipped.
	 */
	public void changeImagePosition(String workDate) {

		String imageDir = conf.zacrUploadDir + workDate + File.separator + "image" + File.separator + "jacket";
		int index = 0;
		DecimalFormat formatter = new DecimalFormat("00000000");
		String fileName = "";
		String srcFile = "";
		String dstDir = "";
		String dirName = "";
		String[] fileList = (String[])null;
		
		File largeFile = new File(imageDir + File.separator + "large");
		fileList = largeFile.list();
		
		if (fileList != null && fileList.length > 0) {
			for(int i=0; i<fileList.length; i++) {
				// Only names with a dot after the first character are handled; the numbered
				// subfolders have no dot, so they stay in place when this runs again over the same
				// directory.
				index = fileList[i].lastIndexOf(".");
				if (index > 0) {
					fileName = fileList[i].substring(0, index);
					try {
						// The part before the last dot must parse as a positive int, so names such
						// as cover.jpg or 0.jpg are left where they are.
						index = Integer.parseInt(fileName);
					} catch(Exception e) {
						index = 0;
					}
					
					if (index > 0) {
						// images are grouped into sub-directories per 1000 ids
						index = (int)Math.ceil(((double)index / 1000)) * 1000;
						// The eight-zero pattern pads the bucket, so 2000 becomes 00002000 and
						// folder names sort in numeric order.
						dirName = formatter.format(index);
						srcFile = largeFile.getAbsolutePath() + File.separator + fileList[i];
						dstDir = largeFile.getAbsolutePath() + File.separator + dirName;
						
						File dstFile = new File(dstDir + File.separator + fileList[i]);
						// Only the large-image loop removes a same-named file from the target
						// folder before moving.
						if (dstFile.exists()) {
							dstFile.delete();
						}
						
						FileUtil.move(srcFile, dstDir);
					}
				}
			}		
		}

		// Same per-thousand filing for the small images, with the same dot and positive-id rules.
		File smallFile = new File(imageDir + File.separator + "small");
		fileList = smallFile.list();
		
		if (fileList != null && fileList.length > 0) {
			for(int i=0; i<fileList.length; i++) {
				index = fileList[i].lastIndexOf(".");
				if (index > 0) {
					fileName = fileList[i].substring(0, index);
					try {
						index = Integer.parseInt(fileName);
					} catch(Exception e) {
						index = 0;
					}
					
					if (index > 0) {
						index = (int)Math.ceil(((double)index / 1000)) * 1000;
						dirName = formatter.format(index);
						srcFile = smallFile.getAbsolutePath() + File.separator + fileList[i];
						dstDir = smallFile.getAbsolutePath() + File.separator + dirName;

						FileUtil.move(srcFile, dstDir);						
					}
				}
			}		
		}
		
	}
	
	/**
	 * Opens the given .mdb file through the UCanAccess JDBC driver, which is loaded by class name
	 * and so only has to be on the runtime classpath. The path is trimmed, READONLY=true is
	 * appended with the other URL options, and the credentials are empty. The caller owns and
	 * closes the returned connection.
	 */
	public Connection getConnectionAccessDB(String dbFilename) throws Exception {

		Connection conn = null;
		
		Class.forName("net.ucanaccess.jdbc.UcanaccessDriver");
		String dbUrl = "jdbc:ucanaccess://";
		dbUrl += dbFilename.trim() + ";DriverID=22;READONLY=true";
		conn = DriverManager.getConnection(dbUrl, "", "");
		
		return conn;
	}
	
	/**
	 * Merges the source country table into z_country, keyed by alpha_3_code. A row with acd 'D' in
	 * any case deletes; every other acd value inserts or updates both name columns and updateDT.
	 * SQL Server uses an if exists ... else batch. MySQL uses INSERT ... ON DUPLICATE KEY UPDATE,
	 * which updates only when the insert collides with a unique or primary key.
	 */
	public void loadMetaCountry(Connection srcCon, Connection dstCon) throws Exception{

		Statement srcStmt = null;
		Statement dstStmt = null;
		PreparedStatement dstPtmt = null;
		ResultSet rs = null;
		
		try {
			srcStmt = srcCon.createStatement();
			String sQuery = "SELECT acd, alpha_3_code, country_kor , country_eng FROM country";
			rs = srcStmt.executeQuery(sQuery);
			
			if (DBType == 1) {
				sQuery = "if exists(select countryCode from z_country where countryCode=?)" +
						"UPDATE z_country SET country_kor=?, country_eng=?, updateDT=getdate() WHERE countryCode=? " +
						"else INSERT INTO z_country(countryCode, country_kor, country_eng, createDT, updateDT) VALUES " +
						"(?, ?, ?, getdate(), getdate())";
			} else {
				sQuery = "INSERT INTO z_country(countryCode, country_kor, country_eng, createDT, updateDT) VALUES (?,?,?,now(),now()) " +
						"ON DUPLICATE KEY UPDATE country_kor=?, country_eng=?, updateDT=now()";
			}
			dstPtmt = dstCon.prepareStatement(sQuery);

			dstStmt = dstCon.createStatement();
			
			String acd = "";
			String alphaCode = "";
			String country_kor = "";
			String country_eng = "";
			
			// Rows are executed one at a time with no batching; a failure on any row leaves
			// earlier rows already executed and aborts the method.
			while(rs.next()) {
				// A NULL acd makes toUpperCase throw; the catch below rethrows it with the method
				// name, which stops the whole metadata load.
				acd = rs.getString("acd").toUpperCase();
				alphaCode = rs.getString("alpha_3_code");
				country_kor = rs.getString("country_kor");
				country_eng = rs.getString("country_eng");
				
				// Each delete gets its own PreparedStatement, closed in finally even when
				// executeUpdate fails, so the upsert statement is not disturbed.
				if (acd.toUpperCase().equals("D")) {
					sQuery = "DELETE FROM z_country WHERE countryCode=?";
					PreparedStatement delPtmt = dstCon.prepareStatement(sQuery);
					try {
						delPtmt.setString(1, alphaCode);
						delPtmt.executeUpdate();
					} finally {
						delPtmt.close();
					}
				} else {
					// The SQL Server text takes seven markers: 1 for the existence check, 2 and 3
					// for the new names, 4 for the UPDATE's WHERE, 5 to 7 for the INSERT. The
					// MySQL text takes five: the INSERT's three, then the two names again for the
					// duplicate-key part.
					if (DBType == 1) {
						dstPtmt.setString(1, alphaCode);
						dstPtmt.setString(2, country_kor);
						dstPtmt.setString(3, country_eng);
						dstPtmt.setString(4, alphaCode);
						dstPtmt.setString(5, alphaCode);
						dstPtmt.setString(6, country_kor);
						dstPtmt.setString(7, country_eng);
					} else {
						dstPtmt.setString(1, alphaCode);
						dstPtmt.setString(2, country_kor);
						dstPtmt.setString(3, country_eng);
						dstPtmt.setString(4, country_kor);
						dstPtmt.setString(5, country_eng);
					}
					dstPtmt.executeUpdate();
				}
			}
		} catch(Exception e) {
			// Only the message is kept, prefixed with the loader name; loadMetadataToDatabase adds
			// its own prefix, giving text such as 'loadMetadataToDatabase : loadMetaCountry :
			// ...'.
			throw new Exception("loadMetaCountry : " + e.getMessage());
		} finally {
			// Each close is guarded on its own so one failing close does not skip the rest.
			try { if (rs != null) rs.close();} catch (Exception e) {}
			try { if (srcStmt != null) srcStmt.close();} catch (Exception e) {}
			try { if (dstStmt != null) dstStmt.close();} catch (Exception e) {}
			try { if (dstPtmt != null) dstPtmt.close();} catch (Exception e) {}
		}
		
	}

	/**
	 * Same delete-or-upsert handling as loadMetaCountry, for the lang table keyed by code3 into
	 * z_language.langCode.
	 */
	public void loadMetaLanguage(Connection srcCon, Connection dstCon) throws Exception{

		Statement srcStmt = null;
		Statement dstStmt = null;
		PreparedStatement dstPtmt = null;
		ResultSet rs = null;
		
		try {
			srcStmt = srcCon.createStatement();
			String sQuery = "SELECT acd, code3, language_kor, language_eng FROM lang";
			rs = srcStmt.executeQuery(sQuery);
			
			if (DBType == 1) {
				sQuery = "if exists(select langCode from z_language where langCode=?)" +
						"UPDATE z_language SET language_kor=?, language_eng=?, updateDT=getdate() WHERE langCode=? " +
						"else INSERT INTO z_language(langCode, language_kor, language_eng, createDT, updateDT) VALUES " +
						"(?, ?, ?, getdate(), getdate())";
			} else {
				sQuery = "INSERT INTO z_language(langCode, language_kor, language_eng, createDT, updateDT) VALUES " +
						"(?,?,?,now(), now()) " +
						"ON DUPLICATE KEY UPDATE language_kor=?, language_eng=?, updateDT=now()";
			}
			dstPtmt = dstCon.prepareStatement(sQuery);

			dstStmt = dstCon.createStatement();
			
			String acd = "";
			String langCode = "";
			String language_kor = "";
			String language_eng = "";
			
			while(rs.next()) {
				acd = rs.getString("acd").toUpperCase();
				langCode = rs.getString("code3");
				language_kor = rs.getString("language_kor");
				language_eng = rs.getString("language_eng");
				
				if (acd.toUpperCase().equals("D")) {
					sQuery = "DELETE FROM z_language WHERE langCode=?";
					PreparedStatement delPtmt = dstCon.prepareStatement(sQuery);
					try {
						delPtmt.setString(1, langCode);
						delPtmt.executeUpdate();
					} finally {
						delPtmt.close();
					}
				} else {
					// Marker layout matches loadMetaCountry: seven for SQL Server, with the key in
					// 1, 4 and 5, and five for MySQL.
					if (DBType == 1) {
						dstPtmt.setString(1, langCode);
						dstPtmt.setString(2, language_kor);
						dstPtmt.setString(3, language_eng);
						dstPtmt.setString(4, langCode);
						dstPtmt.setString(5, langCode);
						dstPtmt.setString(6, language_kor);
						dstPtmt.setString(7, language_eng);
					} else {
						dstPtmt.setString(1, langCode);
						dstPtmt.setString(2, language_kor);
						dstPtmt.setString(3, language_eng);
						dstPtmt.setString(4, language_kor);
						dstPtmt.setString(5, language_eng);
					}
					dstPtmt.executeUpdate();
				}
			}
		} catch(Exception e) {
			throw new Exception("loadMetaLanguage : " + e.getMessage());
		} finally {
			try { if (rs != null) rs.close();} catch (Exception e) {}
			try { if (srcStmt != null) srcStmt.close();} catch (Exception e) {}
			try { if (dstStmt != null) dstStmt.close();} catch (Exception e) {}
			try { if (dstPtmt != null) dstPtmt.close();} catch (Exception e) {}
		}
		
	}

	/**
	 * Same pattern for music_genre, keyed by the integer mgid into z_genre.genreID; here deletes
	 * join the int id into plain SQL run on dstStmt.
	 */
	public void loadMetaGenre(Connection srcCon, Connection dstCon) throws Exception{

		Statement srcStmt = null;
		Statement dstStmt = null;
		PreparedStatement dstPtmt = null;
		ResultSet rs = null;
		
		try {
			srcStmt = srcCon.createStatement();
			String sQuery = "SELECT acd, mgid, genre_kor, genre_eng FROM music_genre";
			rs = srcStmt.executeQuery(sQuery);
			
			if (DBType == 1) {
				sQuery = "if exists(select genreID from z_genre where genreID=?)" +
						"UPDATE z_genre SET genre_kor=?, genre_eng=?, updateDT=getdate() WHERE genreID=? " +
						"else INSERT INTO z_genre(genreID, genre_kor, genre_eng, createDT, updateDT) VALUES " +
						"(?, ?, ?, getdate(), getdate())";
			} else {
				sQuery = "INSERT INTO z_genre(genreID, genre_kor, genre_eng, createDT, updateDT) VALUES " +
						"(?,?,?,now(), now()) " +
						"ON DUPLICATE KEY UPDATE genre_kor=?, genre_eng=?, updateDT=now()";
			}
			dstPtmt = dstCon.prepareStatement(sQuery);

			dstStmt = dstCon.createStatement();
			
			String acd = "";
			int genreID = 0;
			String genre_kor = "";
			String genre_eng = "";
			
			while(rs.next()) {
				acd = rs.getString("acd").toUpperCase();
				// getInt returns 0 for a NULL mgid, so such a row targets genreID 0.
				genreID = rs.getInt("mgid");
				genre_kor = rs.getString("genre_kor");
				genre_eng = rs.getString("genre_eng");
				
				if (acd.toUpperCase().equals("D")) {
					sQuery = "DELETE FROM z_genre WHERE genreID="+genreID;
					dstStmt.executeUpdate(sQuery);
				} else {
					// SQL Server binds the id at 1, 4 and 5 around the two names; MySQL binds the
					// insert's three values, then the names again.
					if (DBType == 1) {
						dstPtmt.setInt(1, genreID);
						dstPtmt.setString(2, genre_kor);
						dstPtmt.setString(3, genre_eng);
						dstPtmt.setInt(4, genreID);
						dstPtmt.setInt(5, genreID);
						dstPtmt.setString(6, genre_kor);
						dstPtmt.setString(7, genre_eng);
					} else {
						dstPtmt.setInt(1, genreID);
						dstPtmt.setString(2, genre_kor);
						dstPtmt.setString(3, genre_eng);
						dstPtmt.setString(4, genre_kor);
						dstPtmt.setString(5, genre_eng);
					}
					dstPtmt.executeUpdate();
				}
			}
		} catch(Exception e) {
			throw new Exception("loadMetaGenre : " + e.getMessage());
		} finally {
			try { if (rs != null) rs.close();} catch (Exception e) {}
			try { if (srcStmt != null) srcStmt.close();} catch (Exception e) {}
			try { if (dstStmt != null) dstStmt.close();} catch (Exception e) {}
			try { if (dstPtmt != null) dstPtmt.close();} catch (Exception e) {}
		}
		
	}

	/**
	 * Merges role rows keyed by eid into z_role, carrying role_org, role_kor, role_eng and
	 * role_flg.
	 */
	public void loadMetaRole(Connection srcCon, Connection dstCon) throws Exception{

		Statement srcStmt = null;
		Statement dstStmt = null;
		PreparedStatement dstPtmt = null;
		ResultSet rs = null;
		
		try {
			srcStmt = srcCon.createStatement();
			String sQuery = "SELECT acd, eid, role_org, role_kor, role_eng, role_flg FROM role";
			rs = srcStmt.executeQuery(sQuery);
			
			if (DBType == 1) {
				sQuery = "if exists(select roleID from z_role where roleID=?)" +
						"UPDATE z_role SET role_org=?, role_kor=?, role_eng=?, role_flg=?, updateDT=getdate() WHERE roleID=? " +
						"else INSERT INTO z_role(roleID, role_org, role_kor, role_eng, role_flg, createDT, updateDT) VALUES " +
						"(?, ?, ?, ?, ?, getdate(), getdate())";
			} else {
				sQuery = "INSERT INTO z_role(roleID, role_org, role_kor, role_eng, role_flg, createDT, updateDT) VALUES " +
						"(?,?,?,?,?,now(), now()) " +
						"ON DUPLICATE KEY UPDATE role_org=?, role_kor=?, role_eng=?, role_flg=?, updateDT=now()";
			}
			dstPtmt = dstCon.prepareStatement(sQuery);

			dstStmt = dstCon.createStatement();
			
			String acd = "";
			int roleID = 0;
			String role_org = "";
			String role_kor = "";
			String role_eng = "";
			String role_flg = "";
			
			while(rs.next()) {
				acd = rs.getString("acd").toUpperCase();
				roleID = rs.getInt("eid");
				role_org = rs.getString("role_org");
				role_kor = rs.getString("role_kor");
				role_eng = rs.getString("role_eng");
				role_flg = rs.getString("role_flg");
				
				if (acd.toUpperCase().equals("D")) {
					sQuery = "DELETE FROM z_role WHERE roleID="+roleID;
					dstStmt.executeUpdate(sQuery);
				} else {
				
					// SQL Server: 11 markers, with 1 for the check, 2 to 5 for the update values,
					// 6 for the WHERE and 7 to 11 for the INSERT. MySQL: 9 markers, with 1 to 5
					// for the INSERT and 6 to 9 for the duplicate-key update.
					if (DBType == 1) {
						dstPtmt.setInt(1, roleID);
						dstPtmt.setString(2, role_org);
						dstPtmt.setString(3, role_kor);
						dstPtmt.setString(4, role_eng);
						dstPtmt.setString(5, role_flg);
						dstPtmt.setInt(6, roleID);
						dstPtmt.setInt(7, roleID);
						dstPtmt.setString(8, role_org);
						dstPtmt.setString(9, role_kor);
						dstPtmt.setString(10, role_eng);
						dstPtmt.setString(11, role_flg);
					} else {
						dstPtmt.setInt(1, roleID);
						dstPtmt.setString(2, role_org);
						dstPtmt.setString(3, role_kor);
						dstPtmt.setString(4, role_eng);
						dstPtmt.setString(5, role_flg);
						dstPtmt.setString(6, role_org);
						dstPtmt.setString(7, role_kor);
						dstPtmt.setString(8, role_eng);
						dstPtmt.setString(9, role_flg);
					}
					dstPtmt.executeUpdate();
				}
			}
		} catch(Exception e) {
			throw new Exception("loadMetaRole : " + e.getMessage());
		} finally {
			try { if (rs != null) rs.close();} catch (Exception e) {}
			try { if (srcStmt != null) srcStmt.close();} catch (Exception e) {}
			try { if (dstStmt != null) dstStmt.close();} catch (Exception e) {}
			try { if (dstPtmt != null) dstPtmt.close();} catch (Exception e) {}
		}
		
	}
	
	/**
	 * Rebuilds artist grouping for at most two persons. Within each (personID, name_org) group of
	 * z_artist, the smallest artistID becomes every member's keyArtistID. That key is copied into
	 * the artists' z_tca and z_kca rows, and each key artist's cntTrack is set to its number of
	 * z_kca rows with isMain 'Y'. The four statements must run in this order because the later
	 * ones read the keys written by the first. All of them use the caller's Statement.
	 */
	public void syncronizationArtist(Statement stmt, int personID, int oldPerID) throws Exception {
		// Nothing to do when neither id is positive; equal ids are collapsed so the person is not
		// listed twice.
		if (personID <= 0 && oldPerID <= 0) return;
		if (oldPerID == personID) oldPerID = 0;
		
		String sQuery = "";
		String tQuery = "";
		try {
			
			
			// Example: personID 7 and oldPerID 5 give ' in (7, 5) '; only personID 7 gives '=7 ';
			// only oldPerID 5 gives '=5 '.
			if (personID > 0 && oldPerID > 0) {
				tQuery = " in (" + personID + ", " + oldPerID + ") ";
			} else if (personID > 0) {
				tQuery = "=" + personID + " ";
			} else {
				tQuery = "=" + oldPerID + " ";
			}
			
			// Example: person 5 owns artists 10 and 12 with name_org 'A' and artist 15 with 'B'.
			// The grouped subquery yields (5,'A',10) and (5,'B',15), so 10 and 12 get key 10 and
			// 15 keys itself. A row with a NULL name_org fails the equality join and keeps its
			// keyArtistID.
			if (DBType == 1) {
				sQuery = "update a set a.keyArtistID=b.artistID from z_artist a, " +
					"( select personID, name_org, min(artistID) as artistID from z_artist where personID" + tQuery + 
					"group by personID, name_org) b " +
					"where a.personID=b.personID and a.name_org=b.name_org";
			} else {
				sQuery = "update z_artist a, " +
					"( select personID, name_org, min(artistID) as artistID from z_artist where personID" + tQuery + 
					"group by personID, name_org) b " +
					"set a.keyArtistID=b.artistID " +
					"where a.personID=b.personID and a.name_org=b.name_org";
			}
			stmt.executeUpdate(sQuery);
			
			
			// The derived table p lists every artist of the affected persons, so z_tca rows of all
			// of them, not only the changed artist, pick up the current keys.
			if (DBType == 1) {
				sQuery = "update t set t.keyArtistID=a.keyArtistID from z_tca t, z_artist a, " +
					"(select distinct artistID from z_artist where personID" + tQuery + 
					") p " +
					"where p.artistID=t.artistID and t.artistID=a.artistID";
			} else {
				sQuery = "update z_tca t, z_artist a, " +
					"(select distinct artistID from z_artist where personID" + tQuery + 
					") p " +
					"set t.keyArtistID=a.keyArtistID " +
					"where p.artistID=t.artistID and t.artistID=a.artistID";
			}
			stmt.executeUpdate(sQuery);
			
			// Same propagation into z_kca, which the count below reads.
			if (DBType == 1) {
				sQuery = "update k set k.keyArtistID=a.keyArtistID from z_kca k, z_artist a, " +
					"(select distinct artistID from z_artist where personID" + tQuery + 
					") p " +
					"where p.artistID=k.artistID and k.artistID=a.artistID";
			} else {
				sQuery = "update z_kca k, z_artist a, " +
					"(select distinct artistID from z_artist where personID" + tQuery + 
					") p " +
					"set k.keyArtistID=a.keyArtistID " +
					"where p.artistID=k.artistID and k.artistID=a.artistID";
			}
			stmt.executeUpdate(sQuery);

			// Only key artists (artistID equal to keyArtistID) are counted. Example: three z_kca
			// rows keyed to 10 with isMain 'Y' give artist 10 a cntTrack of 3. A key with no such
			// rows drops out of the join and keeps its previous cntTrack.
			if (DBType == 1) {
				sQuery = "update a set a.cntTrack=k.cnt from z_artist a, " +
					"( select kk.keyArtistID, count(kk.keyArtistID) cnt from z_kca kk, " +
					"(select keyArtistID from z_artist where personID" + tQuery + " and artistID=keyArtistID) aa " +
					"where aa.keyArtistID=kk.keyArtistID and kk.isMain='Y' group by kk.keyArtistID ) k " +
					"where a.artistID=k.keyArtistID";
			} else {
				sQuery = "update z_artist a, " +
					"( select kk.keyArtistID, count(kk.keyArtistID) cnt from z_kca kk, " +
					"(select keyArtistID from z_artist where personID" + tQuery + " and artistID=keyArtistID) aa " +
					"where aa.keyArtistID=kk.keyArtistID and kk.isMain='Y' group by kk.keyArtistID ) k " +
					"set a.cntTrack=k.cnt " +
					"where a.artistID=k.keyArtistID";
			}
			stmt.executeUpdate(sQuery);
			
		} catch (Exception e) {
			throw new Exception("syncronizationArtist : " + e.getMessage());
		}		
	}
	
	/**
	 * Merges person rows keyed by pid into z_person. The source columns genre# and belonging_unit#
	 * land in genreID and belonging_unit, and getInt turns NULL in any int column into 0.
	 */
	public void loadMetaPerson(Connection srcCon, Connection dstCon) throws Exception{

		Statement srcStmt = null;
		Statement dstStmt = null;
		PreparedStatement dstPtmt = null;
		ResultSet rs = null;
		
		try {
			srcStmt = srcCon.createStatement();
			// Square brackets quote the column names containing '#' in this source query; the
			// getters below use the bare names.
			String sQuery = "SELECT acd, pid, sub_type, realname_prefix, realname, realname_suffix, realname_inverted, nationality, gender, main_job, [genre#], birthday, birthday_calendar, deathday, deathday_calendar, website_official, website_fanclub, website_misc, [belonging_unit#] FROM person";
			rs = srcStmt.executeQuery(sQuery);
			
			if (DBType == 1) {
				sQuery = "if exists (select personID from z_person where personID=?) " +
					"UPDATE z_person SET sub_type=?, realname_prefix=?, realname=?, realname_suffix=?, realname_inverted=?, nationality=?, " +
					"gender=?, main_job=?, genreID=?, birthday=?, birthday_calendar=?, deathday=?, deathday_calendar=?, " +
					"website_official=?, website_fanclub=?, website_misc=?, belonging_unit=?, updateDT=getdate() WHERE personID=? " +
					"else INSERT INTO z_person (personID, sub_type, realname_prefix, realname, realname_suffix, realname_inverted, " +
					"nationality, gender, main_job, genreID, birthday, birthday_calendar, deathday, deathday_calendar, " +
					"website_official, website_fanclub, website_misc, belonging_unit, createDT, updateDT) VALUES " +
					"(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?, getdate(), getdate())";
			} else {
				sQuery = "INSERT INTO z_person (personID, sub_type, realname_prefix, realname, realname_suffix, realname_inverted, " +
					"nationality, gender, main_job, genreID, birthday, birthday_calendar, deathday, deathday_calendar, " +
					"website_official, website_fanclub, website_misc, belonging_unit, createDT, updateDT) VALUES " +
					"(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?, now(), now()) " +
					"ON DUPLICATE KEY UPDATE " +
					"sub_type=?, realname_prefix=?, realname=?, realname_suffix=?, realname_inverted=?, nationality=?, " +
					"gender=?, main_job=?, genreID=?, birthday=?, birthday_calendar=?, deathday=?, deathday_calendar=?, " +
					"website_official=?, website_fanclub=?, website_misc=?, belonging_unit=?, updateDT=now()";
			}
			dstPtmt = dstCon.prepareStatement(sQuery);

			dstStmt = dstCon.createStatement();
			
			String acd = "";
			int pid = 0;
			String sub_type = "";
			String realname_prefix = "";
			String realname = "";
			String realname_suffix = "";
			String realname_inverted = "";
			String nationality = "";
			String gender = "";
			String main_job = "";
			int genreID = 0;
			String birthday = "";
			String birthday_calendar = "";
			String deathday = "";
			String deathday_calendar = "";
			String website_official = "";
			String website_fanclub = "";
			String website_misc = "";
			int belonging_unit = 0;
			
			
			while(rs.next()) {
				// acd is read unchanged here and upper-cased only in the comparison, with the same
				// effect as in the other loaders.
				acd = rs.getString("acd");
				pid = rs.getInt("pid");
				sub_type = rs.getString("sub_type");
				realname_prefix = rs.getString("realname_prefix");
				realname = rs.getString("realname");
				realname_suffix = rs.getString("realname_suffix");
				realname_inverted = rs.getString("realname_inverted");
				nationality = rs.getString("nationality");
				gender = rs.getString("gender");
				main_job = rs.getString("main_job");
				genreID = rs.getInt("genre#");
				birthday = rs.getString("birthday");
				birthday_calendar = rs.getString("birthday_calendar");
				deathday = rs.getString("deathday");
				deathday_calendar = rs.getString("deathday_calendar");
				website_official = rs.getString("website_official");
				website_fanclub = rs.getString("website_fanclub");
				website_misc = rs.getString("website_misc");
				belonging_unit = rs.getInt("belonging_unit#");
				
				if (acd.toUpperCase().equals("D")) {
					sQuery = "DELETE FROM z_person WHERE personID="+pid;
					dstStmt.executeUpdate(sQuery);
				} else {
				
					// SQL Server: 37 markers, with 1 for the check, 2 to 18 for the update values,
					// 19 for the WHERE and 20 to 37 for the INSERT. MySQL: 35 markers, with 1 to
					// 18 for the INSERT and 19 to 35 for the update. Dates go through getString
					// and setString, so their text is whatever the source driver produces.
					if (DBType == 1) {
						dstPtmt.setInt(1, pid);
						dstPtmt.setString(2, sub_type);
						dstPtmt.setString(3, realname_prefix);
						dstPtmt.setString(4, realname);
						dstPtmt.setString(5, realname_suffix);
						dstPtmt.setString(6, realname_inverted);
						dstPtmt.setString(7, nationality);
						dstPtmt.setString(8, gender);
						dstPtmt.setString(9, main_job);
						dstPtmt.setInt(10, genreID);
						dstPtmt.setString(11, birthday);
						dstPtmt.setString(12, birthday_calendar);
						dstPtmt.setString(13, deathday);
						dstPtmt.setString(14, deathday_calendar);
						dstPtmt.setString(15, website_official);
						dstPtmt.setString(16, website_fanclub);
						dstPtmt.setString(17, website_misc);
						dstPtmt.setInt(18, belonging_unit);
						dstPtmt.setInt(19, pid);
						dstPtmt.setInt(20, pid);
						dstPtmt.setString(21, sub_type);
						dstPtmt.setString(22, realname_prefix);
						dstPtmt.setString(23, realname);
						dstPtmt.setString(24, realname_suffix);
						dstPtmt.setString(25, realname_inverted);
						dstPtmt.setString(26, nationality);
						dstPtmt.setString(27, gender);
						dstPtmt.setString(28, main_job);
						dstPtmt.setInt(29, genreID);
						dstPtmt.setString(30, birthday);
						dstPtmt.setString(31, birthday_calendar);
						dstPtmt.setString(32, deathday);
						dstPtmt.setString(33, deathday_calendar);
						dstPtmt.setString(34, website_official);
						dstPtmt.setString(35, website_fanclub);
						dstPtmt.setString(36, website_misc);
						dstPtmt.setInt(37, belonging_unit);
					} else {
						dstPtmt.setInt(1, pid);
						dstPtmt.setString(2, sub_type);
						dstPtmt.setString(3, realname_prefix);
						dstPtmt.setString(4, realname);
						dstPtmt.setString(5, realname_suffix);
						dstPtmt.setString(6, realname_inverted);
						dstPtmt.setString(7, nationality);
						dstPtmt.setString(8, gender);
						dstPtmt.setString(9, main_job);
						dstPtmt.setInt(10, genreID);
						dstPtmt.setString(11, birthday);
						dstPtmt.setString(12, birthday_calendar);
						dstPtmt.setString(13, deathday);
						dstPtmt.setString(14, deathday_calendar);
						dstPtmt.setString(15, website_official);
						dstPtmt.setString(16, website_fanclub);
						dstPtmt.setString(17, website_misc);
						dstPtmt.setInt(18, belonging_unit);
						dstPtmt.setString(19, sub_type);
						dstPtmt.setString(20, realname_prefix);
						dstPtmt.setString(21, realname);
						dstPtmt.setString(22, realname_suffix);
						dstPtmt.setString(23, realname_inverted);
						dstPtmt.setString(24, nationality);
						dstPtmt.setString(25, gender);
						dstPtmt.setString(26, main_job);
						dstPtmt.setInt(27, genreID);
						dstPtmt.setString(28, birthday);
						dstPtmt.setString(29, birthday_calendar);
						dstPtmt.setString(30, deathday);
						dstPtmt.setString(31, deathday_calendar);
						dstPtmt.setString(32, website_official);
						dstPtmt.setString(33, website_fanclub);
						dstPtmt.setString(34, website_misc);
						dstPtmt.setInt(35, belonging_unit);
					}
					dstPtmt.executeUpdate();
				}
			}
		} catch(Exception e) {
			throw new Exception("loadMetaPerson : " + e.getMessage());
		} finally {
			try { if (rs != null) rs.close();} catch (Exception e) {}
			try { if (srcStmt != null) srcStmt.close();} catch (Exception e) {}
			try { if (dstStmt != null) dstStmt.close();} catch (Exception e) {}
			try { if (dstPtmt != null) dstPtmt.close();} catch (Exception e) {}
		}
		
	}

	/**
	 * Merges artist rows keyed by aid into z_artist. After each row it calls syncronizationArtist
	 * for both the artist's current person and its previous one, so key artists and track counts
	 * of both persons are rebuilt. Updates reset keyArtistID to 0 and idxState to 'N'. Deletes
	 * also queue a 'zartist' entry in t_delindex.
	 */
	public void loadMetaArtist(Connection srcCon, Connection dstCon) throws Exception{

		Statement srcStmt = null;
		Statement dstStmt = null;
		PreparedStatement dstPtmt = null;
		ResultSet rs = null;
		ResultSet rsPerson = null;
		
		try {
			srcStmt = srcCon.createStatement();
			String sQuery = "SELECT acd, aid, [person#], radix, name_org_prefix, name_org, name_org_suffix, name_kor, name_eng, name_eng_inverted, name_chn FROM artist";
			rs = srcStmt.executeQuery(sQuery);
			
			if (DBType == 1) {
				sQuery = "if exists(select artistID from z_artist where artistID=?) " +
					"UPDATE z_artist SET personID=?, radix=?, name_org_prefix=?, name_org=?, name_org_suffix=?, " +
					"name_kor=?, name_eng=?, name_eng_inverted=?, name_chn=?, updateDT=getdate(), idxState='N', keyArtistID=0 " +
					"WHERE artistID=? else INSERT INTO z_artist (artistID, personID, radix, name_org_prefix, name_org, " +
					"name_org_suffix, name_kor, name_eng, name_eng_inverted, name_chn, createDT, updateDT, keyArtistID) VALUES " +
					"(?,?,?,?,?, ?,?,?,?,?, getdate(), getdate(), 0)";
			} else {
				sQuery = "INSERT INTO z_artist (artistID, personID, radix, name_org_prefix, name_org, " +
					"name_org_suffix, name_kor, name_eng, name_eng_inverted, name_chn, createDT, updateDT, keyArtistID) VALUES " +
					"(?,?,?,?,?, ?,?,?,?,?, now(), now(), 0) " +
					"ON DUPLICATE KEY UPDATE personID=?, radix=?, name_org_prefix=?, name_org=?, name_org_suffix=?, " +
					"name_kor=?, name_eng=?, name_eng_inverted=?, name_chn=?, updateDT=now(), idxState='N', keyArtistID=0";
			}
			dstPtmt = dstCon.prepareStatement(sQuery);

			dstStmt = dstCon.createStatement();
			
			String acd = "";
			int artistID = 0;
			int personID = 0;
			int radix = 0;
			String name_org_prefix = "";
			String name_org = "";
			String name_org_suffix = "";
			String name_kor = "";
			String name_eng = "";
			String name_eng_inverted = "";
			String name_chn = "";
			
			
			while(rs.next()) {
				acd = rs.getString("acd");
				artistID = rs.getInt("aid");
				personID = rs.getInt("person#");
				radix = rs.getInt("radix");
				name_org_prefix = rs.getString("name_org_prefix");
				name_org = rs.getString("name_org");
				name_org_suffix = rs.getString("name_org_suffix");
				name_kor = rs.getString("name_kor");
				name_eng = rs.getString("name_eng");
				name_eng_inverted = rs.getString("name_eng_inverted");
				name_chn = rs.getString("name_chn");
				
				
				// The stored personID is read before the write so a move between persons can be
				// seen. Example: artist 12 moving from person 5 to 7 leads to
				// syncronizationArtist(7, 5), which regroups both.
				sQuery = "select personID from z_artist where artistID="+artistID;
				rsPerson = dstStmt.executeQuery(sQuery);
				int oldPerID = 0;
				if (rsPerson.next()) {
					oldPerID = rsPerson.getInt("personID");
				}
				// The ResultSet is closed before dstStmt runs again, because executing another
				// statement on the same Statement closes its open ResultSet. Setting it to null
				// keeps the finally block from closing it a second time.
				try { if (rsPerson != null) rsPerson.close();} catch (Exception e) {}
				rsPerson = null;
				// A source person# of 0 (or NULL, which getInt reads as 0) keeps the stored
				// person, so the write does not detach the artist. For a new artist both are 0, so
				// syncronizationArtist returns early and keyArtistID stays 0.
				if (personID == 0) {
					personID = oldPerID;
				}
				
				// The artist row is deleted before the regrouping below, so its person's groups
				// are rebuilt from the remaining artists only.
				if (acd.toUpperCase().equals("D")) {
					sQuery = "DELETE FROM z_artist WHERE artistID="+artistID;
					dstStmt.executeUpdate(sQuery);

					if (DBType == 1) {
						// dockey is written as the numeric id inside quotes, together with the
						// dialect's current-time function.
						sQuery = "insert into t_delindex (indexType, dockey, idxstate, createdt) values ('zartist','"+artistID+"', 'N', getdate() )";
					} else {						
						sQuery = "insert into t_delindex (indexType, dockey, idxstate, createdt) values ('zartist','"+artistID+"', 'N', now() )";
					}
					dstStmt.executeUpdate(sQuery);
					
				} else {
					
					// SQL Server: 21 markers, with 1 for the check, 2 to 10 for the update values,
					// 11 for the WHERE and 12 to 21 for the INSERT. MySQL: 19 markers, with 1 to
					// 10 for the INSERT and 11 to 19 for the update.
					if (DBType == 1) {
						dstPtmt.setInt(1, artistID);
						dstPtmt.setInt(2, personID);
						dstPtmt.setInt(3, radix);
						dstPtmt.setString(4, name_org_prefix);
						dstPtmt.setString(5, name_org);
						dstPtmt.setString(6, name_org_suffix);
						dstPtmt.setString(7, name_kor);
						dstPtmt.setString(8, name_eng);
						dstPtmt.setString(9, name_eng_inverted);
						dstPtmt.setString(10, name_chn);
						dstPtmt.setInt(11, artistID);
						dstPtmt.setInt(12, artistID);
						dstPtmt.setInt(13, personID);
						dstPtmt.setInt(14, radix);
						dstPtmt.setString(15, name_org_prefix);
						dstPtmt.setString(16, name_org);
						dstPtmt.setString(17, name_org_suffix);
						dstPtmt.setString(18, name_kor);
						dstPtmt.setString(19, name_eng);
						dstPtmt.setString(20, name_eng_inverted);
						dstPtmt.setString(21, name_chn);
					} else {
						dstPtmt.setInt(1, artistID);
						dstPtmt.setInt(2, personID);
						dstPtmt.setInt(3, radix);
						dstPtmt.setString(4, name_org_prefix);
						dstPtmt.setString(5, name_org);
						dstPtmt.setString(6, name_org_suffix);
						dstPtmt.setString(7, name_kor);
						dstPtmt.setString(8, name_eng);
						dstPtmt.setString(9, name_eng_inverted);
						dstPtmt.setString(10, name_chn);
						dstPtmt.setInt(11, personID);
						dstPtmt.setInt(12, radix);
						dstPtmt.setString(13, name_org_prefix);
						dstPtmt.setString(14, name_org);
						dstPtmt.setString(15, name_org_suffix);
						dstPtmt.setString(16, name_kor);
						dstPtmt.setString(17, name_eng);
						dstPtmt.setString(18, name_eng_inverted);
						dstPtmt.setString(19, name_chn);
					}
					dstPtmt.executeUpdate();
				}
				// Runs for every row, delete or not, on the same dstStmt used for the lookup and
				// the deletes.
				syncronizationArtist(dstStmt, personID, oldPerID);				
			}
		} catch(Exception e) {
			throw new Exception("loadMetaArtist : " + e.getMessage());
		} finally {
			try { if (rsPerson != null) rsPerson.close();} catch (Exception e) {}
			try { if (rs != null) rs.close();} catch (Exception e) {}
			try { if (srcStmt != null) srcStmt.close();} catch (Exception e) {}
			try { if (dstStmt != null) dstStmt.close();} catch (Exception e) {}
			try { if (dstPtmt != null) dstPtmt.close();} catch (Exception e) {}
		}
		
	}

	/**
	 * Merges company rows keyed by cid into z_company; every descriptive field, including the two
	 * dates, is passed as a string.
	 */
	public void loadMetaCompany(Connection srcCon, Connection dstCon) throws Exception{

		Statement srcStmt = null;
		Statement dstStmt = null;
		PreparedStatement dstPtmt = null;
		ResultSet rs = null;
		
		try {
			srcStmt = srcCon.createStatement();
			String sQuery = "SELECT acd, cid, establish_date, broken_date, nationality, zipcode, address, tel, fax, email, website, introduce FROM company";
			
			rs = srcStmt.executeQuery(sQuery);
			
			if (DBType == 1) {
				sQuery = "if exists(select companyID from z_company where companyID=?) " +
					"UPDATE z_company SET establish_date=?, broken_date=?, nationality=?, zipcode=?, " +
					"address=?, tel=?, fax=?, email=?, website=?, introduce=?, updateDT=getdate() " + 
					"WHERE companyID=? else INSERT INTO z_company (companyID, establish_date, broken_date, " +
					"nationality, zipcode, address, tel, fax, email, website, introduce, createDT, updateDT) VALUES " +
					"(?,?,?,?,?, ?,?,?,?,?, ?, getdate(), getdate())";
			} else {
				sQuery = "INSERT INTO z_company (companyID, establish_date, broken_date, " +
					"nationality, zipcode, address, tel, fax, email, website, introduce, createDT, updateDT) VALUES " +
					"(?,?,?,?,?, ?,?,?,?,?, ?, now(), now()) " +
					"ON DUPLICATE KEY UPDATE establish_date=?, broken_date=?, nationality=?, zipcode=?, " +
					"address=?, tel=?, fax=?, email=?, website=?, introduce=?, updateDT=now()";
			}
			dstPtmt = dstCon.prepareStatement(sQuery);

			dstStmt = dstCon.createStatement();
			
			String acd = "";
			int companyID = 0;
			String establish_date = "";
			String broken_date = "";
			String nationality = "";
			String zipcode = "";
			String address = "";
			String tel = "";
			String fax = "";
			String email = "";
			String website = "";
			String introduce = "";
			
			
			while(rs.next()) {
				acd = rs.getString("acd");
				companyID = rs.getInt("cid");
				establish_date = rs.getString("establish_date");
				broken_date = rs.getString("broken_date");
				nationality = rs.getString("nationality");
				zipcode = rs.getString("zipcode");
				address = rs.getString("address");
				tel = rs.getString("tel");
				fax = rs.getString("fax");
				email = rs.getString("email");
				website = rs.getString("website");
				introduce = rs.getString("introduce");
				
				if (acd.toUpperCase().equals("D")) {
					sQuery = "DELETE FROM z_company WHERE companyID="+companyID;
					dstStmt.executeUpdate(sQuery);
				} else {
				
					// SQL Server: 23 markers, with 1 for the check, 2 to 11 for the update values,
					// 12 for the WHERE and 13 to 23 for the INSERT. MySQL: 21 markers, with 1 to
					// 11 for the INSERT and 12 to 21 for the update.
					if (DBType == 1) {
						dstPtmt.setInt(1, companyID);
						dstPtmt.setString(2, establish_date);
						dstPtmt.setString(3, broken_date);
						dstPtmt.setString(4, nationality);
						dstPtmt.setString(5, zipcode);
						dstPtmt.setString(6, address);
						dstPtmt.setString(7, tel);
						dstPtmt.setString(8, fax);
						dstPtmt.setString(9, email);
						dstPtmt.setString(10, website);
						dstPtmt.setString(11, introduce);
						dstPtmt.setInt(12, companyID);
						dstPtmt.setInt(13, companyID);
						dstPtmt.setString(14, establish_date);
						dstPtmt.setString(15, broken_date);
						dstPtmt.setString(16, nationality);
						dstPtmt.setString(17, zipcode);
						dstPtmt.setString(18, address);
						dstPtmt.setString(19, tel);
						dstPtmt.setString(20, fax);
						dstPtmt.setString(21, email);
						dstPtmt.setString(22, website);
						dstPtmt.setString(23, introduce);
					} else {
						dstPtmt.setInt(1, companyID);
						dstPtmt.setString(2, establish_date);
						dstPtmt.setString(3, broken_date);
						dstPtmt.setString(4, nationality);
						dstPtmt.setString(5, zipcode);
						dstPtmt.setString(6, address);
						dstPtmt.setString(7, tel);
						dstPtmt.setString(8, fax);
						dstPtmt.setString(9, email);
						dstPtmt.setString(10, website);
						dstPtmt.setString(11, introduce);
						dstPtmt.setString(12, establish_date);
						dstPtmt.setString(13, broken_date);
						dstPtmt.setString(14, nationality);
						dstPtmt.setString(15, zipcode);
						dstPtmt.setString(16, address);
						dstPtmt.setString(17, tel);
						dstPtmt.setString(18, fax);
						dstPtmt.setString(19, email);
						dstPtmt.setString(20, website);
						dstPtmt.setString(21, introduce);
					}
					dstPtmt.executeUpdate();
				}
			}
		} catch(Exception e) {
			throw new Exception("loadMetaCompany : " + e.getMessage());
		} finally {
			try { if (rs != null) rs.close();} catch (Exception e) {}
			try { if (srcStmt != null) srcStmt.close();} catch (Exception e) {}
			try { if (dstStmt != null) dstStmt.close();} catch (Exception e) {}
			try { if (dstPtmt != null) dstPtmt.close();} catch (Exception e) {}
		}
		
	}

	/**
	 * Merges cname rows keyed by cnid into z_cname, linking each one to its company through
	 * company#.
	 */
	public void loadMetaCName(Connection srcCon, Connection dstCon) throws Exception{

		Statement srcStmt = null;
		Statement dstStmt = null;
		PreparedStatement dstPtmt = null;
		ResultSet rs = null;
		
		try {
			srcStmt = srcCon.createStatement();
			String sQuery = "SELECT acd, cnid, [company#], cname_org, cname_kor, cname_eng, cname_chn, cname_label FROM cname";
			rs = srcStmt.executeQuery(sQuery);
			
			if (DBType == 1) {
				sQuery = "if exists (select cnameID from z_cname where cnameID=?) " +
					"UPDATE z_cname SET companyID=?, cname_org=?, cname_kor=?, cname_eng=?, cname_chn=?, " +
					"cname_label=?, updateDT=getdate() WHERE cnameID=? " +
					"else INSERT INTO z_cname (cnameID, companyID, cname_org, cname_kor, " +
					"cname_eng, cname_chn, cname_label, createDT, updateDT) VALUES " +
					"(?,?,?,?,?, ?,?, getdate(), getdate())";
			} else {
				sQuery = "INSERT INTO z_cname (cnameID, companyID, cname_org, cname_kor, " +
					"cname_eng, cname_chn, cname_label, createDT, updateDT) VALUES " +
					"(?,?,?,?,?, ?,?, now(), now()) " +
					"ON DUPLICATE KEY UPDATE companyID=?, cname_org=?, cname_kor=?, cname_eng=?, cname_chn=?, " +
					"cname_label=?, updateDT=now()";
			}
			dstPtmt = dstCon.prepareStatement(sQuery);

			dstStmt = dstCon.createStatement();
			
			String acd = "";
			int cnameID = 0;
			int companyID = 0;
			String cname_org = "";
			String cname_kor = "";
			String cname_eng = "";
			String cname_chn = "";
			String cname_label = "";
			
			
			while(rs.next()) {
				acd = rs.getString("acd");
				cnameID = rs.getInt("cnid");
				companyID = rs.getInt("company#");
				cname_org = rs.getString("cname_org");
				cname_kor = rs.getString("cname_kor");
				cname_eng = rs.getString("cname_eng");
				cname_chn = rs.getString("cname_chn");
				cname_label = rs.getString("cname_label");
				
				if (acd.toUpperCase().equals("D")) {
					sQuery = "DELETE FROM z_cname WHERE cnameID="+cnameID;
					dstStmt.executeUpdate(sQuery);
				} else {
				
					// SQL Server: 15 markers, with 1 for the check, 2 to 7 for the update values,
					// 8 for the WHERE and 9 to 15 for the INSERT. MySQL: 13 markers, with 1 to 7
					// for the INSERT and 8 to 13 for the update.
					if (DBType == 1) {
						dstPtmt.setInt(1, cnameID);
						dstPtmt.setInt(2, companyID);
						dstPtmt.setString(3, cname_org);
						dstPtmt.setString(4, cname_kor);
						dstPtmt.setString(5, cname_eng);
						dstPtmt.setString(6, cname_chn);
						dstPtmt.setString(7, cname_label);
						dstPtmt.setInt(8, cnameID);
						dstPtmt.setInt(9, cnameID);
						dstPtmt.setInt(10, companyID);
						dstPtmt.setString(11, cname_org);
						dstPtmt.setString(12, cname_kor);
						dstPtmt.setString(13, cname_eng);
						dstPtmt.setString(14, cname_chn);
						dstPtmt.setString(15, cname_label);
					} else {
						dstPtmt.setInt(1, cnameID);
						dstPtmt.setInt(2, companyID);
						dstPtmt.setString(3, cname_org);
						dstPtmt.setString(4, cname_kor);
						dstPtmt.setString(5, cname_eng);
						dstPtmt.setString(6, cname_chn);
						dstPtmt.setString(7, cname_label);
						dstPtmt.setInt(8, companyID);
						dstPtmt.setString(9, cname_org);
						dstPtmt.setString(10, cname_kor);
						dstPtmt.setString(11, cname_eng);
						dstPtmt.setString(12, cname_chn);
						dstPtmt.setString(13, cname_label);
					}
					dstPtmt.executeUpdate();
				}
			}
		} catch(Exception e) {
			throw new Exception("loadMetaCName : " + e.getMessage());
		} finally {
			try { if (rs != null) rs.close();} catch (Exception e) {}
			try { if (srcStmt != null) srcStmt.close();} catch (Exception e) {}
			try { if (dstStmt != null) dstStmt.close();} catch (Exception e) {}
			try { if (dstPtmt != null) dstPtmt.close();} catch (Exception e) {}
		}
		
	}
	
	/**
	 * Applies tcc link rows to z_tcc, whose rows hold only three ids. 'D' deletes the exact
	 * triple, 'A' inserts it, and any other acd is skipped, so links are never updated in place.
	 */
	public void loadMetaTCC(Connection srcCon, Connection dstCon) throws Exception{

		Statement srcStmt = null;
		Statement dstStmt = null;
		PreparedStatement dstPtmt = null;
		ResultSet rs = null;
		
		try {
			srcStmt = srcCon.createStatement();
			String sQuery = "SELECT acd, [title#], [role#], [cname#] from tcc";
			rs = srcStmt.executeQuery(sQuery);
			sQuery = "INSERT INTO z_tcc (titleID, roleID, cnameID) VALUES (?,?,?)";

			dstPtmt = dstCon.prepareStatement(sQuery);

			dstStmt = dstCon.createStatement();
			
			String acd = "";
			int titleID = 0;
			int roleID = 0;
			int cnameID = 0;
			
			while(rs.next()) {
				acd = rs.getString("acd");
				titleID = rs.getInt("title#");
				roleID = rs.getInt("role#");
				cnameID = rs.getInt("cname#");
				
				if (acd.toUpperCase().equals("D")) {
					sQuery = "DELETE FROM z_tcc WHERE titleID="+titleID+" AND roleID="+roleID+" AND cnameID="+cnameID;
					dstStmt.executeUpdate(sQuery);
				} else if (acd.toUpperCase().equals("A")) {
					dstPtmt.setInt(1, titleID);
					dstPtmt.setInt(2, roleID);
					dstPtmt.setInt(3, cnameID);
					
					// A SQLException from the insert is ignored, so a triple that cannot be
					// inserted is skipped without failing the load.
					try {
						dstPtmt.executeUpdate();
					} catch(SQLException e) {}
				}
				
			}
		} catch(Exception e) {
			throw new Exception("loadMetaTCC : " + e.getMessage());
		} finally {
			try { if (rs != null) rs.close();} catch (Exception e) {}
			try { if (srcStmt != null) srcStmt.close();} catch (Exception e) {}
			try { if (dstStmt != null) dstStmt.close();} catch (Exception e) {}
			try { if (dstPtmt != null) dstPtmt.close();} catch (Exception e) {}
		}
		
	}
	
	/**
	 * Same add and delete handling as loadMetaTCC for z_tca, followed by one statement that copies
	 * keyArtistID from z_artist into the z_tca rows of every artist seen. loadMetadataToDatabase
	 * runs this after loadMetaArtist, so the copied keys are already rebuilt for this upload.
	 */
	public void loadMetaTCA(Connection srcCon, Connection dstCon) throws Exception{

		Statement srcStmt = null;
		Statement dstStmt = null;
		PreparedStatement dstPtmt = null;
		ResultSet rs = null;
		
		try {
			srcStmt = srcCon.createStatement();
			String sQuery = "SELECT acd, [title#], [role#], [artist#] from tca";
			rs = srcStmt.executeQuery(sQuery);
			sQuery = "INSERT INTO z_tca (titleID, roleID, artistID) VALUES (?,?,?)";
			StringBuffer bufArtist = new StringBuffer();

			dstPtmt = dstCon.prepareStatement(sQuery);

			dstStmt = dstCon.createStatement();
			
			String acd = "";
			int titleID = 0;
			int roleID = 0;
			int artistID = 0;
			
			while(rs.next()) {
				acd = rs.getString("acd");
				titleID = rs.getInt("title#");
				roleID = rs.getInt("role#");
				artistID = rs.getInt("artist#");
				
				// Every row's artist id is collected, whatever its acd, as a comma-separated list;
				// repeats are harmless inside IN. Example: rows for artists 10, 12 and 10 give
				// '10,12,10'.
				if (bufArtist.length() > 0) {
					bufArtist.append(",");
				}
				bufArtist.append(artistID);
				
				if (acd.toUpperCase().equals("D")) {
					sQuery = "DELETE FROM z_tca WHERE titleID="+titleID+" AND roleID="+roleID+" AND artistID="+artistID;
					System.out.println("sQuery= " + sQuery);
					dstStmt.executeUpdate(sQuery);
				} else if (acd.toUpperCase().equals("A")) {
					dstPtmt.setInt(1, titleID);
					dstPtmt.setInt(2, roleID);
					dstPtmt.setInt(3, artistID);
					
					try {
						dstPtmt.executeUpdate();
					} catch(SQLException e) {}
				}
				
			}
			
			// An empty source table is skipped here, since it would produce an empty IN list.
			if (bufArtist.toString().length() > 0) {
				if (DBType == 1) {
					// The whole list is placed into the SQL text, so the statement grows with the
					// number of source rows.
					sQuery = "UPDATE t SET t.keyArtistID=a.keyArtistID FROM z_tca t, z_artist a WHERE a.artistID in ( "+bufArtist.toString()+" ) and a.artistID=t.artistID";
				} else {
					sQuery = "update z_tca t, z_artist a set t.keyArtistID=a.keyArtistID where a.artistID in ( "+bufArtist.toString()+" ) and a.artistID=t.artistID";
				}
				dstStmt.executeUpdate(sQuery);
			}
			
		} catch(Exception e) {
			throw new Exception("loadMetaTCA : " + e.getMessage());
		} finally {
			try { if (rs != null) rs.close();} catch (Exception e) {}
			try { if (srcStmt != null) srcStmt.close();} catch (Exception e) {}
			try { if (dstStmt != null) dstStmt.close();} catch (Exception e) {}
			try { if (dstPtmt != null) dstPtmt.close();} catch (Exception e) {}
		}
		
	}

	/**
	 * Merges title rows keyed by tid into z_title. Updates also reset idxState and tblState to
	 * 'N'. Deletes remove the z_title row and its z_titleArtist rows, and queue a 'ztitle'
	 * t_delindex entry.
	 */
	public void loadMetaTitle(Connection srcCon, Connection dstCon) throws Exception{

		Statement srcStmt = null;
		Statement dstStmt = null;
		PreparedStatement dstPtmt = null;
		ResultSet rs = null;
		
		try {
			srcStmt = srcCon.createStatement();
			String sQuery = "SELECT acd, tid, ean13, upc, catalog_no, permission_no, permission_date, noc, edition_no, " +
				"mttl_prefix, mttl_org, mttl_additional, sttl_prefix, sttl_org, sttl_additional, track_desc, tag_string, peculiar_facts, manufacture_date, " +
				"rls_date_real, record_date, remaster_date, [genre#], kayo_flg, album_rating, mors, sorl, spar, " +
				"foundation_type, import_type, contents_type, [family#], org_rls_country, rls_country, used_lang1, " +
				"used_lang2, rerls_flg, rerls_reason, remaster_flg, cd_flg, lp_flg, tape_flg, discord_contents_flg, dc_reason " +
				"FROM title";
			rs = srcStmt.executeQuery(sQuery);
			
			// The source column foundation_type is written to the destination column
			// fundation_type, and family# to family.
			if (DBType == 1) {
				sQuery = "if exists (select titleID from z_title where titleID=?) " +
					"UPDATE z_title SET ean13=?, upc=?, catalog_no=?, permission_no=?, permission_date=?, noc=?, edition_no=?, " +
					"mttl_prefix=?, mttl_org=?, mttl_additional=?, sttl_prefix=?, sttl_org=?, sttl_additional=?, track_desc=?, tag_string=?, peculiar_facts=?, manufacture_date=?, " +
					"rls_date_real=?, record_date=?, remaster_date=?, genreID=?, kayo_flg=?, album_rating=?, mors=?, sorl=?, spar=?, " +
					"fundation_type=?, import_type=?, contents_type=?, family=?, org_rls_country=?, rls_country=?, used_lang1=?, " +
					"used_lang2=?, rerls_flg=?, rerls_reason=?, remaster_flg=?, cd_flg=?, lp_flg=?, tape_flg=?, discord_contents_flg=?, dc_reason=?, " +
					"updateDT=getdate(), idxState='N', tblState='N' WHERE titleID=? " +
					"else INSERT INTO z_title (titleID, ean13, upc, catalog_no, permission_no, permission_date, noc, edition_no, " +
					"mttl_prefix, mttl_org, mttl_additional, sttl_prefix, sttl_org, sttl_additional, track_desc, tag_string, peculiar_facts, manufacture_date, " +
					"rls_date_real, record_date, remaster_date, genreID, kayo_flg, album_rating, mors, sorl, spar, " +
					"fundation_type, import_type, contents_type, family, org_rls_country, rls_country, used_lang1, " +
					"used_lang2, rerls_flg, rerls_reason, remaster_flg, cd_flg, lp_flg, tape_flg, discord_contents_flg, dc_reason, createDT, updateDT) VALUES " +
					"(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?, getdate(), getdate())";
			} else {
				sQuery = "INSERT INTO z_title (titleID, ean13, upc, catalog_no, permission_no, permission_date, noc, edition_no, " +
					"mttl_prefix, mttl_org, mttl_additional, sttl_prefix, sttl_org, sttl_additional, track_desc, tag_string, peculiar_facts, manufacture_date, " +
					"rls_date_real, record_date, remaster_date, genreID, kayo_flg, album_rating, mors, sorl, spar, " +
					"fundation_type, import_type, contents_type, family, org_rls_country, rls_country, used_lang1, " +
					"used_lang2, rerls_flg, rerls_reason, remaster_flg, cd_flg, lp_flg, tape_flg, discord_contents_flg, dc_reason, createDT, updateDT) VALUES " +
					"(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?, now(), now()) " +
					"ON DUPLICATE KEY UPDATE ean13=?, upc=?, catalog_no=?, permission_no=?, permission_date=?, noc=?, edition_no=?, " +
					"mttl_prefix=?, mttl_org=?, mttl_additional=?, sttl_prefix=?, sttl_org=?, sttl_additional=?, track_desc=?, tag_string=?, peculiar_facts=?, manufacture_date=?, " +
					"rls_date_real=?, record_date=?, remaster_date=?, genreID=?, kayo_flg=?, album_rating=?, mors=?, sorl=?, spar=?, " +
					"fundation_type=?, import_type=?, contents_type=?, family=?, org_rls_country=?, rls_country=?, used_lang1=?, " +
					"used_lang2=?, rerls_flg=?, rerls_reason=?, remaster_flg=?, cd_flg=?, lp_flg=?, tape_flg=?, discord_contents_flg=?, dc_reason=?, " +
					"updateDT=now(), idxState='N', tblState='N'";
			}
			dstPtmt = dstCon.prepareStatement(sQuery);

			dstStmt = dstCon.createStatement();
			
			String acd = "";
			int tid = 0;
			String ean13 = "";
			String upc = "";
			String catalog_no = "";
			String permission_no = "";
			String permission_date = "";
			int noc = 0;
			int edition_no = 0;
			String mttl_prefix = "";
			String mttl_org = "";
			String mttl_additional = "";
			String sttl_prefix = "";
			String sttl_org = "";
			String sttl_additional = "";
			String track_desc = "";
			String tag_string = "";
			String peculiar_facts = "";
			String manufacture_date = "";
			String rls_date_real = "";
			String record_date = "";
			String remaster_date = "";
			int genreID = 0;
			String kayo_flg = "";
			String album_rating = "";
			String mors = "";
			String sorl = "";
			String spar = "";
			String foundation_type = "";
			String import_type = "";
			String contents_type = "";
			int family = 0;
			String org_rls_country = "";
			String rls_country = "";
			String used_lang1 = "";
			String used_lang2 = "";
			String rerls_flg = "";
			String rerls_reason = "";
			String remaster_flg = "";
			String cd_flg = "";
			String lp_flg = "";
			String tape_flg = "";
			String discord_contents_flg = "";
			String dc_reason = "";
			
			while(rs.next()) {
				acd = rs.getString("acd");
				tid = rs.getInt("tid");
				ean13 = rs.getString("ean13");
				upc = rs.getString("upc");
				catalog_no = rs.getString("catalog_no");
				permission_no = rs.getString("permission_no");
				permission_date = rs.getString("permission_date");
				noc = rs.getInt("noc");
				edition_no = rs.getInt("edition_no");
				mttl_prefix = rs.getString("mttl_prefix");
				mttl_org = rs.getString("mttl_org");
				mttl_additional = rs.getString("mttl_additional");
				sttl_prefix = rs.getString("sttl_prefix");
				sttl_org = rs.getString("sttl_org");
				sttl_additional = rs.getString("sttl_additional");
				track_desc = rs.getString("track_desc");
				tag_string = rs.getString("tag_string");
				peculiar_facts = rs.getString("peculiar_facts");
				manufacture_date = rs.getString("manufacture_date");
				rls_date_real = rs.getString("rls_date_real");
				record_date = rs.getString("record_date");
				remaster_date = rs.getString("remaster_date");
				genreID = rs.getInt("genre#");
				kayo_flg = rs.getString("kayo_flg");
				album_rating = rs.getString("album_rating");
				mors = rs.getString("mors");
				sorl = rs.getString("sorl");
				spar = rs.getString("spar");
				foundation_type = rs.getString("foundation_type");
				import_type = rs.getString("import_type");
				contents_type = rs.getString("contents_type");
				family = rs.getInt("family#");
				org_rls_country = rs.getString("org_rls_country");
				rls_country = rs.getString("rls_country");
				used_lang1 = rs.getString("used_lang1");
				used_lang2 = rs.getString("used_lang2");
				rerls_flg = rs.getString("rerls_flg");
				rerls_reason = rs.getString("rerls_reason");
				remaster_flg = rs.getString("remaster_flg");
				cd_flg = rs.getString("cd_flg");
				lp_flg = rs.getString("lp_flg");
				tape_flg = rs.getString("tape_flg");
				discord_contents_flg = rs.getString("discord_contents_flg");
				dc_reason = rs.getString("dc_reason");
				
				if (acd.toUpperCase().equals("D")) {
					sQuery = "DELETE FROM z_title WHERE titleID="+tid;
					dstStmt.executeUpdate(sQuery);
					
					sQuery = "DELETE FROM z_titleArtist WHERE titleID="+tid;
					dstStmt.executeUpdate(sQuery);
					
					if (DBType == 1) {
						sQuery = "insert into t_delindex (indexType, dockey, idxstate, createdt) values ('ztitle','"+tid+"', 'N', getdate() )";
					} else {
						sQuery = "insert into t_delindex (indexType, dockey, idxstate, createdt) values ('ztitle','"+tid+"', 'N', now() )";
					}
					dstStmt.executeUpdate(sQuery);					
				} else {
				
					// SQL Server: 87 markers, with 1 for the check, 2 to 43 for the update values,
					// 44 for the WHERE and 45 to 87 for the INSERT. MySQL: 85 markers, with 1 to
					// 43 for the INSERT and 44 to 85 for the update. Any shift in one block has to
					// be matched in the SQL text above.
					if (DBType == 1) {
						dstPtmt.setInt(1, tid);
						dstPtmt.setString(2, ean13);
						dstPtmt.setString(3, upc);
						dstPtmt.setString(4, catalog_no);
						dstPtmt.setString(5, permission_no);
						dstPtmt.setString(6, permission_date);
						dstPtmt.setInt(7, noc);
						dstPtmt.setInt(8, edition_no);
						dstPtmt.setString(9, mttl_prefix);
						dstPtmt.setString(10, mttl_org);
						dstPtmt.setString(11, mttl_additional);
						dstPtmt.setString(12, sttl_prefix);
						dstPtmt.setString(13, sttl_org);
						dstPtmt.setString(14, sttl_additional);
						dstPtmt.setString(15, track_desc);
						dstPtmt.setString(16, tag_string);
						dstPtmt.setString(17, peculiar_facts);
						dstPtmt.setString(18, manufacture_date);
						dstPtmt.setString(19, rls_date_real);
						dstPtmt.setString(20, record_date);
						dstPtmt.setString(21, remaster_date);
						dstPtmt.setInt(22, genreID);
						dstPtmt.setString(23, kayo_flg);
						dstPtmt.setString(24, album_rating);
						dstPtmt.setString(25, mors);
						dstPtmt.setString(26, sorl);
						dstPtmt.setString(27, spar);
						dstPtmt.setString(28, foundation_type);
						dstPtmt.setString(29, import_type);
						dstPtmt.setString(30, contents_type);
						dstPtmt.setInt(31, family);
						dstPtmt.setString(32, org_rls_country);
						dstPtmt.setString(33, rls_country);
						dstPtmt.setString(34, used_lang1);
						dstPtmt.setString(35, used_lang2);
						dstPtmt.setString(36, rerls_flg);
						dstPtmt.setString(37, rerls_reason);
						dstPtmt.setString(38, remaster_flg);
						dstPtmt.setString(39, cd_flg);
						dstPtmt.setString(40, lp_flg);
						dstPtmt.setString(41, tape_flg);
						dstPtmt.setString(42,  discord_contents_flg);
						dstPtmt.setString(43, dc_reason);
						dstPtmt.setInt(44, tid);
						dstPtmt.setInt(45, tid);
						dstPtmt.setString(46, ean13);
						dstPtmt.setString(47, upc);
						dstPtmt.setString(48, catalog_no);
						dstPtmt.setString(49, permission_no);
						dstPtmt.setString(50, permission_date);
						dstPtmt.setInt(51, noc);
						dstPtmt.setInt(52, edition_no);
						dstPtmt.setString(53, mttl_prefix);
						dstPtmt.setString(54, mttl_org);
						dstPtmt.setString(55, mttl_additional);
						dstPtmt.setString(56, sttl_prefix);
						dstPtmt.setString(57, sttl_org);
						dstPtmt.setString(58, sttl_additional);
						dstPtmt.setString(59, track_desc);
						dstPtmt.setString(60, tag_string);
						dstPtmt.setString(61, peculiar_facts);
						dstPtmt.setString(62, manufacture_date);
						dstPtmt.setString(63, rls_date_real);
						dstPtmt.setString(64, record_date);
						dstPtmt.setString(65, remaster_date);
						dstPtmt.setInt(66, genreID);
						dstPtmt.setString(67, kayo_flg);
						dstPtmt.setString(68, album_rating);
						dstPtmt.setString(69, mors);
						dstPtmt.setString(70, sorl);
						dstPtmt.setString(71, spar);
						dstPtmt.setString(72, foundation_type);
						dstPtmt.setString(73, import_type);
						dstPtmt.setString(74, contents_type);
						dstPtmt.setInt(75, family);
						dstPtmt.setString(76, org_rls_country);
						dstPtmt.setString(77, rls_country);
						dstPtmt.setString(78, used_lang1);
						dstPtmt.setString(79, used_lang2);
						dstPtmt.setString(80, rerls_flg);
						dstPtmt.setString(81, rerls_reason);
						dstPtmt.setString(82, remaster_flg);
						dstPtmt.setString(83, cd_flg);
						dstPtmt.setString(84, lp_flg);
						dstPtmt.setString(85, tape_flg);
						dstPtmt.setString(86,  discord_contents_flg);
						dstPtmt.setString(87, dc_reason);
					} else {
						dstPtmt.setInt(1, tid);
						dstPtmt.setString(2, ean13);
						dstPtmt.setString(3, upc);
						dstPtmt.setString(4, catalog_no);
						dstPtmt.setString(5, permission_no);
						dstPtmt.setString(6, permission_date);
						dstPtmt.setInt(7, noc);
						dstPtmt.setInt(8, edition_no);
						dstPtmt.setString(9, mttl_prefix);
						dstPtmt.setString(10, mttl_org);
						dstPtmt.setString(11, mttl_additional);
						dstPtmt.setString(12, sttl_prefix);
						dstPtmt.setString(13, sttl_org);
						dstPtmt.setString(14, sttl_additional);
						dstPtmt.setString(15, track_desc);
						dstPtmt.setString(16, tag_string);
						dstPtmt.setString(17, peculiar_facts);
						dstPtmt.setString(18, manufacture_date);
						dstPtmt.setString(19, rls_date_real);
						dstPtmt.setString(20, record_date);
						dstPtmt.setString(21, remaster_date);
						dstPtmt.setInt(22, genreID);
						dstPtmt.setString(23, kayo_flg);
						dstPtmt.setString(24, album_rating);
						dstPtmt.setString(25, mors);
						dstPtmt.setString(26, sorl);
						dstPtmt.setString(27, spar);
						dstPtmt.setString(28, foundation_type);
						dstPtmt.setString(29, import_type);
						dstPtmt.setString(30, contents_type);
						dstPtmt.setInt(31, family);
						dstPtmt.setString(32, org_rls_country);
						dstPtmt.setString(33, rls_country);
						dstPtmt.setString(34, used_lang1);
						dstPtmt.setString(35, used_lang2);
						dstPtmt.setString(36, rerls_flg);
						dstPtmt.setString(37, rerls_reason);
						dstPtmt.setString(38, remaster_flg);
						dstPtmt.setString(39, cd_flg);
						dstPtmt.setString(40, lp_flg);
						dstPtmt.setString(41, tape_flg);
						dstPtmt.setString(42,  discord_contents_flg);
						dstPtmt.setString(43, dc_reason);
						dstPtmt.setString(44, ean13);
						dstPtmt.setString(45, upc);
						dstPtmt.setString(46, catalog_no);
						dstPtmt.setString(47, permission_no);
						dstPtmt.setString(48, permission_date);
						dstPtmt.setInt(49, noc);
						dstPtmt.setInt(50, edition_no);
						dstPtmt.setString(51, mttl_prefix);
						dstPtmt.setString(52, mttl_org);
						dstPtmt.setString(53, mttl_additional);
						dstPtmt.setString(54, sttl_prefix);
						dstPtmt.setString(55, sttl_org);
						dstPtmt.setString(56, sttl_additional);
						dstPtmt.setString(57, track_desc);
						dstPtmt.setString(58, tag_string);
						dstPtmt.setString(59, peculiar_facts);
						dstPtmt.setString(60, manufacture_date);
						dstPtmt.setString(61, rls_date_real);
						dstPtmt.setString(62, record_date);
						dstPtmt.setString(63, remaster_date);
						dstPtmt.setInt(64, genreID);
						dstPtmt.setString(65, kayo_flg);
						dstPtmt.setString(66, album_rating);
						dstPtmt.setString(67, mors);
						dstPtmt.setString(68, sorl);
						dstPtmt.setString(69, spar);
						dstPtmt.setString(70, foundation_type);
						dstPtmt.setString(71, import_type);
						dstPtmt.setString(72, contents_type);
						dstPtmt.setInt(73, family);
						dstPtmt.setString(74, org_rls_country);
						dstPtmt.setString(75, rls_country);
						dstPtmt.setString(76, used_lang1);
						dstPtmt.setString(77, used_lang2);
						dstPtmt.setString(78, rerls_flg);
						dstPtmt.setString(79, rerls_reason);
						dstPtmt.setString(80, remaster_flg);
						dstPtmt.setString(81, cd_flg);
						dstPtmt.setString(82, lp_flg);
						dstPtmt.setString(83, tape_flg);
						dstPtmt.setString(84,  discord_contents_flg);
						dstPtmt.setString(85, dc_reason);
					}
					dstPtmt.executeUpdate();
				}
			}
		} catch(Exception e) {
			throw new Exception("loadMetaTitle : " + e.getMessage());
		} finally {
			try { if (rs != null) rs.close();} catch (Exception e) {}
			try { if (srcStmt != null) srcStmt.close();} catch (Exception e) {}
			try { if (dstStmt != null) dstStmt.close();} catch (Exception e) {}
			try { if (dstPtmt != null) dstPtmt.close();} catch (Exception e) {}
		}
		
	}

	/**
	 * Same add and delete-only handling as loadMetaTCC, for z_kcc rows made of track#, role# and
	 * cname#.
	 */
	public void loadMetaKCC(Connection srcCon, Connection dstCon) throws Exception{

		Statement srcStmt = null;
		Statement dstStmt = null;
		PreparedStatement dstPtmt = null;
		ResultSet rs = null;
		
		try {
			srcStmt = srcCon.createStatement();
			String sQuery = "SELECT acd, [track#], [role#], [cname#] from kcc";
			rs = srcStmt.executeQuery(sQuery);
			sQuery = "INSERT INTO z_kcc (trackID, roleID, cnameID) VALUES (?,?,?)";

			dstPtmt = dstCon.prepareStatement(sQuery);

			dstStmt = dstCon.createStatement();
			
			String acd = "";
			int trackID = 0;
			int roleID = 0;
			int cnameID = 0;
			
			while(rs.next()) {
				acd = rs.getString("acd");
				trackID = rs.getInt("track#");
				roleID = rs.getInt("role#");
				cnameID = rs.getInt("cname#");
				
				if (acd.toUpperCase().equals("D")) {
					sQuery = "DELETE FROM z_kcc WHERE trackID="+trackID+" AND roleID="+roleID+" AND cnameID="+cnameID;
					dstStmt.executeUpdate(sQuery);
				} else if (acd.toUpperCase().equals("A")) {
					dstPtmt.setInt(1, trackID);
					dstPtmt.setInt(2, roleID);
					dstPtmt.setInt(3, cnameID);
					
					try {
						dstPtmt.executeUpdate();
					} catch(SQLException e) {}
				}
				
			}
		} catch(Exception e) {
			throw new Exception("loadMetaKCC : " + e.getMessage());
		} finally {
			try { if (rs != null) rs.close();} catch (Exception e) {}
			try { if (srcStmt != null) srcStmt.close();} catch (Exception e) {}
			try { if (dstStmt != null) dstStmt.close();} catch (Exception e) {}
			try { if (dstPtmt != null) dstPtmt.close();} catch (Exception e) {}
		}
		
	}
	
	/**
	 * Unlike the other link loaders, kca rows carry isMain, and every acd other than 'D' upserts
	 * on the (trackID, roleID, artistID) triple. After the loop, keyArtistID is copied into z_kca
	 * for every artist seen. Then the track counts of their key artists are rebuilt and idxstate
	 * is set to 'N'.
	 */
	public void loadMetaKCA(Connection srcCon, Connection dstCon) throws Exception{

		Statement srcStmt = null;
		Statement dstStmt = null;
		PreparedStatement dstPtmt = null;
		ResultSet rs = null;
		
		try {
			srcStmt = srcCon.createStatement();
			String sQuery = "SELECT acd, [track#], [role#], [artist#], isMain from kca";
			rs = srcStmt.executeQuery(sQuery);
			
			if (DBType == 1) {
				sQuery = "if exists (select trackID from z_kca where trackID=? and roleID=? and artistID=?) " +
					"UPDATE z_kca SET isMain=? WHERE trackID=? and roleID=? and artistID=? " +
					"else INSERT INTO z_kca (trackID, roleID, artistID, isMain) VALUES (?, ?, ?, ?)";
			} else {
				sQuery = "INSERT INTO z_kca (trackID, roleID, artistID, isMain) VALUES (?, ?, ?, ?) " +
					" ON DUPLICATE KEY UPDATE isMain=?";
			}
			StringBuffer bufArtist = new StringBuffer();

			dstPtmt = dstCon.prepareStatement(sQuery);

			dstStmt = dstCon.createStatement();
			
			String acd = "";
			int trackID = 0;
			int roleID = 0;
			int artistID = 0;
			String isMain = "N";
			
			while(rs.next()) {
				acd = rs.getString("acd");
				trackID = rs.getInt("track#");
				roleID = rs.getInt("role#");
				artistID = rs.getInt("artist#");
				isMain = rs.getString("isMain");
				
				if (bufArtist.length() > 0) {
					bufArtist.append(",");
				}
				bufArtist.append(artistID);
				
				if (acd.toUpperCase().equals("D")) {
					sQuery = "DELETE FROM z_kca WHERE trackID="+trackID+" AND roleID="+roleID+" AND artistID="+artistID;
					dstStmt.executeUpdate(sQuery);
				} else {
					// SQL Server: 11 markers, with 1 to 3 for the check, 4 for isMain, 5 to 7 for
					// the WHERE and 8 to 11 for the INSERT. MySQL: 5 markers, with 1 to 4 for the
					// INSERT and isMain again at 5.
					if (DBType == 1) {
						dstPtmt.setInt(1, trackID);
						dstPtmt.setInt(2, roleID);
						dstPtmt.setInt(3, artistID);
						dstPtmt.setString(4, isMain);
						dstPtmt.setInt(5, trackID);
						dstPtmt.setInt(6, roleID);
						dstPtmt.setInt(7, artistID);
						dstPtmt.setInt(8, trackID);
						dstPtmt.setInt(9, roleID);
						dstPtmt.setInt(10, artistID);
						dstPtmt.setString(11, isMain);
					} else {
						dstPtmt.setInt(1, trackID);
						dstPtmt.setInt(2, roleID);
						dstPtmt.setInt(3, artistID);
						dstPtmt.setString(4, isMain);
						dstPtmt.setString(5, isMain);
					}
					
					dstPtmt.executeUpdate();
				}
				
			}
			
			if (bufArtist.toString().length() > 0) {
				if (DBType == 1) {
					sQuery = "UPDATE k SET k.keyArtistID=a.keyArtistID FROM z_kca k, z_artist a where a.artistID in ( "+bufArtist.toString()+" ) and a.artistID=k.artistID";
				} else {
					sQuery = "update z_kca k, z_artist a set k.keyArtistID=a.keyArtistID where a.artistID in ( "+bufArtist.toString()+" ) and a.artistID=k.artistID";
				}
				dstStmt.executeUpdate(sQuery);
				
				// Counting needs the keys copied by the statement above. Example: artists 10 and
				// 12 both keyed to 10 reduce to one key 10 through distinct, and artist 10's
				// cntTrack becomes its number of z_kca rows with isMain 'Y'.
				if (DBType == 1) {
					sQuery = "UPDATE a SET a.cntTrack=k.cnt, a.idxstate='N' FROM z_artist a, " +
							"( select kk.keyArtistID, count(kk.keyArtistID) cnt from z_kca kk, " +
							"(select distinct keyArtistID from z_artist where artistID in ("+bufArtist+") ) aa " +
							"where aa.keyArtistID=kk.keyArtistID and kk.isMain='Y' group by kk.keyArtistID ) k " +
							"WHERE a.artistID=k.keyArtistID";
				} else {
					sQuery = "update z_artist a, " +
							"( select kk.keyArtistID, count(kk.keyArtistID) cnt from z_kca kk, " +
							"(select distinct keyArtistID from z_artist where artistID in ("+bufArtist+") ) aa " +
							"where aa.keyArtistID=kk.keyArtistID and kk.isMain='Y' group by kk.keyArtistID ) k " +
							"set a.cntTrack=k.cnt, a.idxstate='N' " +
							"where a.artistID=k.keyArtistID";
				}
				dstStmt.executeUpdate(sQuery);
			}
			
			
		} catch(Exception e) {
			throw new Exception("loadMetaKCA : " + e.getMessage());
		} finally {
			try { if (rs != null) rs.close();} catch (Exception e) {}
			try { if (srcStmt != null) srcStmt.close();} catch (Exception e) {}
			try { if (dstStmt != null) dstStmt.close();} catch (Exception e) {}
			try { if (dstPtmt != null) dstPtmt.close();} catch (Exception e) {}
		}
		
	}
	
	/**
	 * Merges track rows keyed by kid into z_track, then fills release date and genre from the
	 * owning title for tracks still at genreID 0. Deletes also remove z_trackArtist rows and queue
	 * a 'ztrack' t_delindex entry.
	 */
	public void loadMetaTrack(Connection srcCon, Connection dstCon) throws Exception{

		Statement srcStmt = null;
		Statement dstStmt = null;
		PreparedStatement dstPtmt = null;
		ResultSet rs = null;
		
		try {
			srcStmt = srcCon.createStatement();
			int trackCount = 0;
			String sQuery = "SELECT acd, kid, [title#], discno, side, trackno, mttl_prefix, mttl_org, mttl_additional," +
				" runtime_mm, runtime_ss, deliberation_no, deliberation_date, record_date, peculiar_facts FROM track";
			rs = srcStmt.executeQuery(sQuery);
			
			if (DBType == 1) {
				sQuery = "if exists ( select trackID from z_track where trackID=?) " +
					"UPDATE z_track SET titleID=?, discno=?, side=?, trackno=?, mttl_prefix=?, mttl_org=?, mttl_additional=?, " +
					"runtime_mm=?, runtime_ss=?, deliberation_no=?, deliberation_date=?, record_date=?, peculiar_facts=?, updateDT=getdate(), idxState='N', tblState='N' " +
					"WHERE trackID=? else INSERT INTO z_track (trackID, titleID, discno, side, trackno, mttl_prefix, mttl_org, mttl_additional, " +
					"runtime_mm, runtime_ss, deliberation_no, deliberation_date, record_date, peculiar_facts, createDT, updateDT) VALUES " +
					"(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?, getdate(), getdate())";
			} else {
				sQuery = "INSERT INTO z_track (trackID, titleID, discno, side, trackno, mttl_prefix, mttl_org, mttl_additional, " +
					"runtime_mm, runtime_ss, deliberation_no, deliberation_date, record_date, peculiar_facts, createDT, updateDT) VALUES " +
					"(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?, now(), now()) " +
					"ON DUPLICATE KEY UPDATE titleID=?, discno=?, side=?, trackno=?, mttl_prefix=?, mttl_org=?, mttl_additional=?, " +
					"runtime_mm=?, runtime_ss=?, deliberation_no=?, deliberation_date=?, record_date=?, peculiar_facts=?, updateDT=now(), idxState='N', tblState='N'";
			}
			dstPtmt = dstCon.prepareStatement(sQuery);

			dstStmt = dstCon.createStatement();
			
			String acd = "";
			int trackID = 0;
			int titleID = 0;
			int discno = 0;
			String side = "";
			int trackno = 0;
			String mttl_prefix = "";
			String mttl_org = "";
			String mttl_additional = "";
			int runtime_mm = 0;
			int runtime_ss = 0;
			String deliberation_no = "";
			String deliberation_date = "";
			String record_date = "";
			String peculiar_facts = "";
			
			while(rs.next()) {
				acd = rs.getString("acd");
				trackID = rs.getInt("kid");
				titleID = rs.getInt("title#");
				discno = rs.getInt("discno");
				side = rs.getString("side");
				trackno = rs.getInt("trackno");
				mttl_prefix = rs.getString("mttl_prefix");
				mttl_org = rs.getString("mttl_org");
				mttl_additional = rs.getString("mttl_additional");
				runtime_mm = rs.getInt("runtime_mm");
				runtime_ss = rs.getInt("runtime_ss");
				deliberation_no = rs.getString("deliberation_no");
				deliberation_date = rs.getString("deliberation_date");
				record_date = rs.getString("record_date");
				peculiar_facts = rs.getString("peculiar_facts");
				
				if (acd.toUpperCase().equals("D")) {
					sQuery = "DELETE FROM z_track WHERE trackID="+trackID;
					dstStmt.executeUpdate(sQuery);
					
					sQuery = "DELETE FROM z_trackArtist WHERE trackID="+trackID;
					dstStmt.executeUpdate(sQuery);
					
					if (DBType == 1) {
						sQuery = "insert into t_delindex (indexType, dockey, idxstate, createdt) values ('ztrack','"+trackID+"', 'N', getdate() )";
					} else {
						sQuery = "insert into t_delindex (indexType, dockey, idxstate, createdt) values ('ztrack','"+trackID+"', 'N', now() )";
					}
					dstStmt.executeUpdate(sQuery);
					
				} else {
				
					// SQL Server: 29 markers, with 1 for the check, 2 to 14 for the update values,
					// 15 for the WHERE and 16 to 29 for the INSERT. MySQL: 27 markers, with 1 to
					// 14 for the INSERT and 15 to 27 for the update.
					if (DBType == 1) {
						dstPtmt.setInt(1, trackID);
						dstPtmt.setInt(2, titleID);
						dstPtmt.setInt(3, discno);
						dstPtmt.setString(4, side);
						dstPtmt.setInt(5, trackno);
						dstPtmt.setString(6, mttl_prefix);
						dstPtmt.setString(7, mttl_org);
						dstPtmt.setString(8, mttl_additional);
						dstPtmt.setInt(9, runtime_mm);
						dstPtmt.setInt(10, runtime_ss);
						dstPtmt.setString(11, deliberation_no);
						dstPtmt.setString(12, deliberation_date);
						dstPtmt.setString(13, record_date);
						dstPtmt.setString(14, peculiar_facts);
						dstPtmt.setInt(15, trackID);
						dstPtmt.setInt(16, trackID);
						dstPtmt.setInt(17, titleID);
						dstPtmt.setInt(18, discno);
						dstPtmt.setString(19, side);
						dstPtmt.setInt(20, trackno);
						dstPtmt.setString(21, mttl_prefix);
						dstPtmt.setString(22, mttl_org);
						dstPtmt.setString(23, mttl_additional);
						dstPtmt.setInt(24, runtime_mm);
						dstPtmt.setInt(25, runtime_ss);
						dstPtmt.setString(26, deliberation_no);
						dstPtmt.setString(27, deliberation_date);
						dstPtmt.setString(28, record_date);
						dstPtmt.setString(29, peculiar_facts);
					} else {
						dstPtmt.setInt(1, trackID);
						dstPtmt.setInt(2, titleID);
						dstPtmt.setInt(3, discno);
						dstPtmt.setString(4, side);
						dstPtmt.setInt(5, trackno);
						dstPtmt.setString(6, mttl_prefix);
						dstPtmt.setString(7, mttl_org);
						dstPtmt.setString(8, mttl_additional);
						dstPtmt.setInt(9, runtime_mm);
						dstPtmt.setInt(10, runtime_ss);
						dstPtmt.setString(11, deliberation_no);
						dstPtmt.setString(12, deliberation_date);
						dstPtmt.setString(13, record_date);
						dstPtmt.setString(14, peculiar_facts);
						dstPtmt.setInt(15, titleID);
						dstPtmt.setInt(16, discno);
						dstPtmt.setString(17, side);
						dstPtmt.setInt(18, trackno);
						dstPtmt.setString(19, mttl_prefix);
						dstPtmt.setString(20, mttl_org);
						dstPtmt.setString(21, mttl_additional);
						dstPtmt.setInt(22, runtime_mm);
						dstPtmt.setInt(23, runtime_ss);
						dstPtmt.setString(24, deliberation_no);
						dstPtmt.setString(25, deliberation_date);
						dstPtmt.setString(26, record_date);
						dstPtmt.setString(27, peculiar_facts);
					}
					dstPtmt.executeUpdate();
					// Only writes are counted, so an upload that holds nothing but deletes skips
					// the fill-in below.
					trackCount++;
				}
			}
			
			if (trackCount > 0) {
				// The fill-in covers every z_track row with genreID 0 and a matching title, not
				// only this upload's tracks. It runs after loadMetaTitle, so titles from the same
				// upload are present. rls_date takes rls_date_real, else manufacture_date, else an
				// empty string. A title whose own genreID is 0 leaves the track at 0, so that
				// track is picked up again on a later run.
				if (DBType == 1) {
					sQuery = "UPDATE k SET k.rls_date=coalesce(t.rls_date_real, t.manufacture_date, ''), k.genreID=t.genreID "+
						"FROM z_track k, z_title t WHERE k.genreID=0 and t.titleID=k.titleID";
				} else {
					sQuery = "update z_track k, z_title t set k.rls_date=ifnull(t.rls_date_real, ifnull(t.manufacture_date,'')), k.genreID=t.genreID " +
						"where k.genreID=0 and t.titleID=k.titleID";
				}
				dstStmt.executeUpdate(sQuery);				
			}
			
			
		} catch(Exception e) {
			throw new Exception("loadMetaTrack : " + e.getMessage());
		} finally {
			try { if (rs != null) rs.close();} catch (Exception e) {}
			try { if (srcStmt != null) srcStmt.close();} catch (Exception e) {}
			try { if (dstStmt != null) dstStmt.close();} catch (Exception e) {}
			try { if (dstPtmt != null) dstPtmt.close();} catch (Exception e) {}
		}
		
	}
	
	/**
	 * Lists the tables of type TABLE through DatabaseMetaData.getTables. Column 3 is TABLE_NAME,
	 * lower-cased so that loadMetadataToDatabase can test membership with fixed lower-case names.
	 */
	public Vector getMetadataTables(Connection conn) throws Exception {
		ResultSet rs = null;
		Vector vecTables = new Vector();
		try {
			DatabaseMetaData dbmd = conn.getMetaData();
			String[] types = {"TABLE"};
			rs = dbmd.getTables(null, null, "%", types);
			
			String tableName = "";
			while(rs.next()) {
				tableName = rs.getString(3);
				vecTables.add(tableName.toLowerCase());
			}
			
		} catch(Exception e) {
			throw new Exception("getTable:" + e.getMessage());
		} finally {
			try { if (rs != null) rs.close();}catch(Exception e) {}
		}
		return vecTables;
	}

	/**
	 * Opens the upload's metadata/data.mdb, records which tables it holds, and runs the matching
	 * loaders in a fixed order. country, lang, music_genre and role come first, then person and
	 * artist, then company and cname, then the title links and titles, and last the track links
	 * and tracks. A missing table only skips its loader; the first loader exception stops the
	 * rest. The source connection is closed here, while dstCon stays open for the caller.
	 */
	public void loadMetadataToDatabase(Connection dstCon, String workDate) throws Exception{
		Connection srcCon = null;
		try {
			String dbFilename = conf.zacrUploadDir + workDate + File.separator + "metadata" + File.separator + "data.mdb";
			// Example: work date 2024031601 opens <upload dir>2024031601/metadata/data.mdb, with
			// the platform separator between the parts after the work date.
			srcCon = getConnectionAccessDB(dbFilename);
			// Overwritten for each work date, so the field always describes the file that is open
			// now.
			metaTables = getMetadataTables(srcCon);
			if (metaTables.contains("country")) {
				loadMetaCountry(srcCon, dstCon);
			}
			if (metaTables.contains("lang")) {
				loadMetaLanguage(srcCon, dstCon);
			}
			if (metaTables.contains("music_genre")) {
				loadMetaGenre(srcCon, dstCon);
			}
			if (metaTables.contains("role")) {
				loadMetaRole(srcCon, dstCon);
			}
			if (metaTables.contains("person")) {
				loadMetaPerson(srcCon, dstCon);
			}
			if (metaTables.contains("artist")) {
				loadMetaArtist(srcCon, dstCon);
			}
			if (metaTables.contains("company")) {
				loadMetaCompany(srcCon, dstCon);
			}
			if (metaTables.contains("cname")) {
				loadMetaCName(srcCon, dstCon);
			}
			if (metaTables.contains("tcc")) {
				loadMetaTCC(srcCon, dstCon);
			}
			if (metaTables.contains("tca")) {
				loadMetaTCA(srcCon, dstCon);
			}
			if (metaTables.contains("title")) {
				loadMetaTitle(srcCon, dstCon);
			}
			if (metaTables.contains("kcc")) {
				loadMetaKCC(srcCon, dstCon);
			}
			if (metaTables.contains("kca")) {
				loadMetaKCA(srcCon, dstCon);
			}
			if (metaTables.contains("track")) {
				loadMetaTrack(srcCon, dstCon);
			}
			
		} catch (Exception e) {
			throw new Exception("loadMetadataToDatabase : " + e.getMessage());
		} finally {
			try { if (srcCon != null) srcCon.close();} catch (Exception e) {}
		}
	}
	
	/**
	 * Processes every pending work date in turn and logs one z_dailyload row per date. An
	 * exception outside the per-step catches, such as a failure opening the connection or writing
	 * the log row, is printed and ends the run. The statement and connection are closed in
	 * finally.
	 */
	public void loadDailyZacrData() {
		Connection dstCon = null;
		Statement stmt = null;
		ResultSet rs = null;
		String workDate = "";
		String lastDate = "";
		String query = "";
		String result = "";
		String resultMessage = "";
		
		try {
			// This one destination connection serves every loader for all work dates of the run.
			dstCon = conf.getConnection(true);
			stmt = dstCon.createStatement();
			
			// Only dates logged with result 'Y' count here, so a date that failed is searched for
			// again on the next run.
			query = "select max(workdate) workdate from z_dailyload where result='Y'";
			rs = stmt.executeQuery(query);
			if (rs.next()) {
				lastDate = rs.getString("workdate");
			}
			
			// An empty stored date means nothing is processed.
			if (lastDate.length() == 0) return;
			
			// findWorkDate only reads the file system, so this extra call prints the first
			// candidate without affecting the loop.
			System.out.println("findWorkDate(lastDate)).length() == " + findWorkDate(lastDate));
			
			// Each pass feeds the previous work date back in, so the search resumes one hour after
			// it.
			while((workDate = findWorkDate(lastDate)).length() > 0) {
				result = "Y";
				
				// Result codes are Y for success, N1 when image filing fails, N2 when the jacket
				// copy fails and N3 when the metadata load fails. The copy is skipped after N1,
				// but the metadata load is attempted in every case, and its failure replaces an
				// earlier code.
				try {
					changeImagePosition(workDate);
				} catch(Exception e) {
					System.out.println(e.getMessage());
					result = "N1";
					resultMessage = e.getMessage();
				}
				
				if (result.equals("Y")) {
					try {
						copyJacketToImageServer(workDate);
					} catch(Exception e) {
						System.out.println(e.getMessage());
						result = "N2";
						resultMessage = e.getMessage();
					}
				}
				
				try {
					loadMetadataToDatabase(dstCon, workDate);
				} catch(Exception e) {
					System.out.println(e.getMessage());
					result = "N3";
					resultMessage = e.getMessage();
				}
				
				if (DBType == 1) {
					// The SQL Server branch also stores the error message, doubling single quotes
					// so the text stays inside one literal; the MySQL branch stores only the date
					// and the code.
					query = "INSERT INTO z_dailyload(createdt, workdate, result, message) VALUES (getdate(), '"+workDate+"', '"+result+"', '"+resultMessage.replaceAll("'", "''")+"')";
				} else {
					query = "INSERT INTO z_dailyload(createdt, workdate, result) VALUES (now(), '"+workDate+"', '"+result+"')";
				}
				stmt.executeUpdate(query);
				
				// Any result other than Y stops the loop, so later dates wait until this one
				// succeeds on a later run.
				if (result.equals("Y")) {
					lastDate = workDate;
				} else {
					lastDate = "";
					break;
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try { if (rs != null) rs.close();} catch (Exception e) {}
			try { if (stmt != null) stmt.close();} catch (Exception e) {}
			try { if (dstCon != null) dstCon.close();} catch (Exception e) {}
		}
		

	}
}

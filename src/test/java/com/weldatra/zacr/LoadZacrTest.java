/*
 * Builds an hourly upload folder of jacket images and an Access data.mdb holding genre, artist,
 * title, title-artist, track and track-artist tables, points a copy of conf/LoadZacr.xml at it,
 * runs LoadZacr with "all" and "batch", then checks the results. The checks cover the jackets
 * regrouped per thousand ids and copied under WWW, the z_dailyload row for the hour, track and
 * title rows joined to artist names, the artist queued in t_delindex, and the Lucene track and
 * title indices. The helpers are static so SyncZacrTest can rebuild the same upload in its own
 * base.
 */
package com.weldatra.zacr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.junit.Test;

import com.weldatra.Programs;

/** LoadZacr: a day's upload folder (jackets, Access data.mdb) into the z_* tables, artist names, jackets, Lucene index. */
public class LoadZacrTest {
	/**
	 * config puts this folder in place of output/zacr/www/, and deleteJackets clears the jacket
	 * folders the run writes here.
	 */
	static final String WWW = Programs.WEB + "/images.example/";

	/** An Access file as the ZACR upload has it; columns named "x#" and the ids are numbers. */
	static void mdb(String file, String... tables) throws Exception {
		new File(file).getParentFile().mkdirs();
		// newDatabaseVersion=V2000 makes UCanAccess create the file as a new Access 2000 database.
		Connection con = DriverManager.getConnection("jdbc:ucanaccess://" + file + ";newDatabaseVersion=V2000", "", "");
		Statement st = con.createStatement();
		for (String table : tables) {
			// part[0] is the table, part[1] its comma-separated columns, and each later part one
			// row of SQL literals: "kca|acd,track#,...|'A',91001001,...|..." gives table kca and
			// one INSERT per row.
			String[] part = table.split("\\|");
			StringBuilder ddl = new StringBuilder();
			for (String col : part[1].split(",")) {
				// A column ending in # or named in the list becomes LONG and any other becomes
				// TEXT(255), so artist# is LONG and acd is TEXT.
				boolean number = col.endsWith("#") || col.matches("kid|tid|aid|mgid|discno|trackno|noc|edition_no|radix");
				ddl.append(ddl.length() == 0 ? "" : ", ").append('[').append(col).append(number ? "] LONG" : "] TEXT(255)");
			}
			st.execute("CREATE TABLE " + part[0] + " (" + ddl + ")");
			// Brackets let names with # pass as identifiers; the values are pasted in as written,
			// so text must bring its own quotes.
			for (int i = 2; i < part.length; i++) st.execute("INSERT INTO " + part[0] + " ([" + part[1].replace(",", "],[") + "]) VALUES (" + part[i] + ")");
		}
		con.close();
	}

	static String title() {
		String cols = "acd,tid,ean13,upc,catalog_no,permission_no,permission_date,noc,edition_no,mttl_prefix,mttl_org,mttl_additional,"
			+ "sttl_prefix,sttl_org,sttl_additional,track_desc,tag_string,peculiar_facts,manufacture_date,rls_date_real,record_date,"
			+ "remaster_date,genre#,kayo_flg,album_rating,mors,sorl,spar,foundation_type,import_type,contents_type,family#,"
			+ "org_rls_country,rls_country,used_lang1,used_lang2,rerls_flg,rerls_reason,remaster_flg,cd_flg,lp_flg,tape_flg,"
			+ "discord_contents_flg,dc_reason";
		// The values follow cols in order: title 91001 released '20070301', with genre# 9101
		// pointing at the music_genre row.
		String row = "'A',91001" + ",null,null,null,null,null,1,1,null,'Blue Night',null,null,'',null,null,null,null,null,'20070301',null,null,"
			+ "9101,null,null,null,null,null,null,null,null,0,null,null,null,null,null,null,null,null,null,null,null,null";
		return "title|" + cols + "|" + row;
	}

	/** Rows of the upload (in base/upload) of the hour before now; the last loaded hour is two hours ago. */
	static String upload(String base) throws Exception {
		String UPLOAD = base + "upload/";
		SimpleDateFormat hour = new SimpleDateFormat("yyyyMMddHH");
		// dir is the hour before now as yyyyMMddHH. z_dailyload is reset to a single 'Y' row for
		// two hours back, so dir's hour is the only one between the last loaded hour and now.
		String dir = hour.format(new Date(System.currentTimeMillis() - 3600000L));
		// Rows that an earlier run left for these ids are removed, so the later selects and the
		// t_delindex count see only this run.
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM z_dailyload",
			"INSERT INTO z_dailyload(createdt, workdate, result) VALUES (now(), '" + hour.format(new Date(System.currentTimeMillis() - 7200000L)) + "', 'Y')",
			"DELETE FROM z_title WHERE titleID=91001", "DELETE FROM z_titleArtist WHERE titleID=91001",
			"DELETE FROM z_track WHERE titleID=91001", "DELETE FROM z_trackArtist WHERE titleID=91001",
			"DELETE FROM z_kca WHERE trackID IN (91001001, 91001002)", "DELETE FROM z_tca WHERE titleID=91001",
			"DELETE FROM z_artist WHERE artistID IN (9101, 9102)", "DELETE FROM z_genre WHERE genreID=9101",
			"DELETE FROM t_delindex WHERE dockey='9109'");
		Programs.write(UPLOAD + dir + "/image/jacket/large/91001.jpg", "large");
		Programs.write(UPLOAD + dir + "/image/jacket/small/91001.jpg", "small");
		// Artist 9109 has acd 'D' while 9101 and 9102 have 'A'; the test later expects 9109 in
		// t_delindex.
		mdb(UPLOAD + dir + "/metadata/data.mdb",
			"music_genre|acd,mgid,genre_kor,genre_eng|'A',9101,'가요','K-Pop'",
			"artist|acd,aid,person#,radix,name_org_prefix,name_org,name_org_suffix,name_kor,name_eng,name_eng_inverted,name_chn"
				+ "|'A',9101,0,0,null,'푸른밤','','푸른밤','Blue Night Band',null,null|'A',9102,0,0,null,'Guest','','','Guest',null,null"
				+ "|'D',9109,0,0,null,'Gone','','','',null,null",
			title(),
			"tca|acd,title#,role#,artist#|'A',91001,1,9101",
			"track|acd,kid,title#,discno,side,trackno,mttl_prefix,mttl_org,mttl_additional,runtime_mm,runtime_ss,deliberation_no,"
				+ "deliberation_date,record_date,peculiar_facts|'A',91001001,91001,1,'1',1,null,'사랑의 노래',null,3,30,null,null,null,null"
				+ "|'A',91001002,91001,1,'1',2,null,'Winter Rain',null,4,0,null,null,null,null",
			"kca|acd,track#,role#,artist#,isMain|'A',91001001,1,9101,'Y'|'A',91001001,2,9102,'N'|'A',91001002,1,9101,'Y'");
		// The hour folder's name, used in paths and in the z_dailyload lookup.
		return dir;
	}

	/** conf/LoadZacr.xml with its folders in base (the Access file of a path stays open in UCanAccess: one base a test). */
	static String config(String base) throws Exception {
		String xml = new String(java.nio.file.Files.readAllBytes(new File("conf/LoadZacr.xml").toPath()), "UTF-8");
		// Only the three folder prefixes are rewritten; the rest of the configuration is kept as
		// it is.
		xml = xml.replace("output/zacr/upload/", base + "upload/").replace("output/zacr/www/", WWW).replace("indices/", base + "indices/");
		return Programs.write(base + "LoadZacr.xml", xml).getPath();
	}

	/** The jackets that the run copied into the web stand-in's folder. */
	static void deleteJackets() {
		delete(new File(WWW + "jacket/large/00092000"));
		delete(new File(WWW + "jacket/small/00092000"));
	}

	/**
	 * Deletes depth first because File.delete removes only empty folders; listFiles gives null for
	 * a plain file or a missing path, and a failed delete is ignored.
	 */
	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}

	@Test
	public void loadsTheUploadAndIndexesIt() throws Exception {
		// Emptying the base first keeps an earlier run's files out of the upload and index
		// folders.
		delete(new File("target/zacr"));
		String dir = upload("target/zacr/"), UPLOAD = "target/zacr/upload/";
		new File(WWW).mkdirs();
		Programs.run(LoadZacr.class, config("target/zacr/"), "all", "batch");
		try {
			// The folder expected for id 91001 is 00092000: eight digits, the thousand above
			// 91000.
			assertTrue(new File(UPLOAD + dir + "/image/jacket/large/00092000/91001.jpg").isFile()); // moved per 1000 ids
			assertTrue(new File(WWW + "jacket/small/00092000/91001.jpg").isFile()); // copied to the image server
			Connection con = Programs.mysql("qbox");
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery("SELECT result FROM z_dailyload WHERE workdate='" + dir + "'");
			assertTrue(rs.next());
			assertEquals("Y", rs.getString(1));
			rs = st.executeQuery("SELECT k.rls_date, k.genreID, k.idxState, a.artistName, a.artistID FROM z_track k"
				+ " JOIN z_trackArtist a ON a.trackID=k.trackID WHERE k.trackID=91001001");
			assertTrue(rs.next());
			// Expects the title's rls_date_real 20070301, genre 9101, idxState C, and artist 9101
			// under its name_org 푸른밤.
			assertEquals("20070301|9101|C|푸른밤|9101", rs.getString(1) + "|" + rs.getInt(2) + "|" + rs.getString(3) + "|" + rs.getString(4) + "|" + rs.getString(5));
			rs = st.executeQuery("SELECT artistName, jacketLarge FROM z_titleArtist WHERE titleID=91001");
			assertTrue(rs.next());
			// jacketLarge is stored as a web path under /jacket/, not as the upload path.
			assertEquals("푸른밤 /jacket/large/00092000/91001.jpg", rs.getString(1) + " " + rs.getString(2));
			// Artist 9109, flagged 'D' in the upload, must be queued exactly once.
			rs = st.executeQuery("SELECT count(*) FROM t_delindex WHERE indexType='zartist' AND dockey='9109' AND idxstate='C'");
			rs.next();
			assertEquals(1, rs.getInt(1));
			con.close();

			IndexReader tracks = IndexReader.open("target/zacr/indices/qboxtrack");
			// Track ids are indexed as ten-digit zero-padded text, so 91001002 is looked up as
			// 0091001002.
			TermDocs docs = tracks.termDocs(new Term("trackid", "0091001002"));
			assertTrue(docs.next());
			// Document 0 of qboxtitle can stand for title 91001 because the index folder was
			// emptied at the start.
			assertEquals("Winter Rain|푸른밤|/jacket/large/00092000/91001.jpg", tracks.document(docs.doc()).get("trackname") + "|"
				+ tracks.document(docs.doc()).get("artistname") + "|" + IndexReader.open("target/zacr/indices/qboxtitle")
				.document(0).get("jacketlarge"));
			tracks.close();
		} finally {
			// config points the web folder at WWW rather than the base, so its jackets are removed
			// here even when an assertion fails.
			deleteJackets();
		}
	}
}

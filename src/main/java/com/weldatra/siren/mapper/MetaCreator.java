/*
 * Makes sure an artist and a track exist in the database and records their ids on a Mappee.
 * createMeta keeps the mappee's artist id if it is positive; otherwise createArtist finds the
 * smallest matching id in QMArtistPool, or inserts into QMArtist and copies the generated id into
 * QMArtistPool. createTrack does the same for tracks, keyed by name and artist id. Every statement
 * runs on the connection given to the constructor, and each helper reports failure as an
 * SQLException rather than returning a zero id.
 */
package com.weldatra.siren.mapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class MetaCreator {
	
	/**
	 * Supplied by the caller and shared by every createMeta call; this class does not close it.
	 */
	Connection conn = null;

	public MetaCreator(Connection conn)
	{
		this.conn = conn;
	}
	
	protected int createArtist(Connection conn, String artistNM, String sourceCD) throws SQLException
	{
		PreparedStatement ptmt = null;
		ResultSet rs = null;
		int artistID = 0;
		try {
			// MIN returns one row even when no name matches, holding a NULL that getInt reads as
			// 0, which sends the code to the insert branch.
			String query = "SELECT MIN(artistID) artistID FROM QMArtistPool WHERE artistNM=?";
			ptmt = conn.prepareStatement(query);
			ptmt.setString(1, artistNM);
			rs = ptmt.executeQuery();

			if( rs!=null && rs.next() ) { artistID = rs.getInt("artistID"); }
			else                        { artistID = 0; }

			if( artistID <=0 ) {	// 부정일 경우에는 신규생성
				
				// The lookup statement and result set are closed before ptmt and rs are
				// reassigned, because the finally block only sees the last objects assigned.
				try { if(ptmt!=null) ptmt.close(); } catch(Exception ie){}
				ptmt = null;
				try { if(rs!=null) rs.close(); } catch(Exception ie){}
				rs = null;
				
				// The new key comes back through getGeneratedKeys and is then written into
				// QMArtistPool under the same id, so the next lookup by name finds it.
				query = "INSERT INTO QMArtist (artistNM, resolution, sourceCD) VALUES(?, 'clipping', ?)";
				ptmt = conn.prepareStatement(query, 
						PreparedStatement.RETURN_GENERATED_KEYS);
				ptmt.setString(1, artistNM);
				ptmt.setString(2, sourceCD);
				
				int resultRow = ptmt.executeUpdate();
				if( resultRow > 0 ) {
					rs = ptmt.getGeneratedKeys();
					if(rs!=null && rs.next()) { artistID = rs.getInt(1); }
					else                      { artistID = 0; }
					
					if( artistID > 0 ) {
						try { if(ptmt!=null) ptmt.close(); } catch(Exception ie){}
						ptmt = null;
						
						query = 
							"INSERT INTO QMArtistPool "+
							"(artistID, artistNM, sourceCD) VALUES( ?, ?, ? )";
						ptmt = conn.prepareStatement(query);
						ptmt.setInt(1, artistID);
						ptmt.setString(2, artistNM);
						ptmt.setString(3, sourceCD);
						ptmt.executeUpdate();
					}
				}
			}
			// This exception is caught by the handler below and rewrapped, so its message ends up
			// prefixed twice.
			if( artistID <=0 ) throw new SQLException("createArtist : do not make the Artist "+artistNM);
		}
		catch(Exception e) {
			throw new SQLException("createArtist : <"+artistNM+"> "+e.getMessage());
		} 
		finally {
			try { if(rs!=null)   rs.close(); } catch(Exception ie) {} 
			try { if(ptmt!=null) ptmt.close(); } catch(Exception ie) {} 
		}
		return artistID;
	}

	protected int createTrack(
			Connection conn, String trackNM, int artistID, String artistNM, String sourceCD) 
		throws SQLException
	{
		PreparedStatement ptmt = null;
		ResultSet rs = null;
		int trackID = 0;
		try {
			
			// The lookup is keyed on the artist id as well, so equal track names under different
			// artists are separate tracks.
			String query = "SELECT MIN(trackID) trackID FROM QMTrackPool WHERE trackNM=? AND artistID=?";
			ptmt = conn.prepareStatement(query);
			ptmt.setString(1, trackNM);
			ptmt.setInt(2, artistID);
			rs = ptmt.executeQuery();

			if( rs!=null && rs.next() ) { trackID = rs.getInt("trackID"); }
			else                        { trackID = 0; }

			if( trackID <=0 ) {	// 부정일 경우에는 신규생성
				
				try { if(ptmt!=null) ptmt.close(); } catch(Exception ie){}
				ptmt = null;
				try { if(rs!=null) rs.close(); } catch(Exception ie){}
				rs = null;

				// idxClass is computed in SQL as the artist id modulo 10, so artist 1234 gives 4,
				// in both QMTrack and QMTrackPool.
				query = "INSERT INTO QMTrack "+
					"(trackNM, artistID, artistNM, validYN, idxClass, sourceCD) VALUES"+
					"(?, ?, ?, 'Y', ?%10, ?)";
				ptmt = conn.prepareStatement(query, 
						PreparedStatement.RETURN_GENERATED_KEYS);
				ptmt.setString(1, trackNM);
				ptmt.setInt   (2, artistID);
				ptmt.setString(3, artistNM);
				ptmt.setInt   (4, artistID);
				ptmt.setString(5, sourceCD);
				
				int resultRow = ptmt.executeUpdate();
				if( resultRow > 0 ) {
					rs = ptmt.getGeneratedKeys();
					if(rs!=null && rs.next()) { trackID = rs.getInt(1); }
					else                      { trackID = 0; }
					
					if( trackID > 0 ) {
						
						try { if(ptmt!=null) ptmt.close(); } catch(Exception ie){}
						ptmt = null;
						
						query = 
							"INSERT INTO QMTrackPool "+
							"(trackID, trackNM, artistID, artistNM, idxClass, sourceCD) VALUES(?, ?, ?, ?, ?%10, ?)";
						ptmt = conn.prepareStatement(query);
						ptmt.setInt   (1, trackID);
						ptmt.setString(2, trackNM);
						ptmt.setInt   (3, artistID);
						ptmt.setString(4, artistNM);
						ptmt.setInt   (5, artistID);
						ptmt.setString(6, sourceCD);
						ptmt.executeUpdate();
					}
				}
			}
			if( trackID <=0 ) throw new SQLException("createArtist : do not make the TRACK "+trackNM);
		}
		catch(Exception e) {
			throw new SQLException("createArtist : <"+trackNM+"> "+e.getMessage());
		} 
		finally {
			try { if(rs!=null)   rs.close(); } catch(Exception ie) {} 
			try { if(ptmt!=null) ptmt.close(); } catch(Exception ie) {} 
		}
		return trackID;
	}

	// return : 성공 > true / 다른장소에서 찾으시오 > false
	public boolean createMeta(Mappee mappee) throws SQLException
	{
		boolean isMapped = false;
		String artistNM = (String) mappee.getAsString("artistnm");
		int artistID = 0;
		// A non-numeric id counts as 0; only NumberFormatException is caught, so any other failure
		// from getAsInt propagates.
		try { artistID = mappee.getAsInt("artistid"); }
		catch(NumberFormatException nfe) { artistID = 0; }

		String trackNM = (String) mappee.getAsString("tracknm");
		int trackID = 0;
		try { trackID = mappee.getAsInt("trackid"); }
		catch(NumberFormatException nfe) { trackID = 0; }

		String sourceCD = (String) mappee.getAsString("sourcecd");

		// A positive artist id from the mappee skips the artist lookup, while the track id is
		// always looked up again by name and artist id, replacing any value the mappee held.
		if( artistID <= 0 ) artistID = createArtist(conn, artistNM, sourceCD);
		trackID  = createTrack(conn, trackNM, artistID, artistNM, sourceCD);

		if(artistID>0 && trackID>0) { 
			isMapped = true; 
			// The ids are written back as strings, and mapping code G is set only on this success
			// path.
			mappee.setAsString("artistid", Integer.toString(artistID));
			mappee.setAsString("trackid",  Integer.toString(trackID));
			mappee.setMappingCode("G");
		}

		return isMapped;
	}

	/**
	 * Runs createMeta once for a sample track with sourcecd M, then prints the mappee fields,
	 * including the ids and mapping code it set.
	 */
	public static void main(String[] args)
	{
		Connection conn = null;
		try {

			String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			String dbURL    = "jdbc:sqlserver://203.0.113.10:1435;databaseName=Siren;selectMethod=cursor;";
			String dbUser   = "DB_USER";
			String dbPass   = "DB_PASSWORD";

			Class.forName(dbDriver).newInstance();
			conn = DriverManager.getConnection(dbURL+";user="+dbUser+";password="+dbPass);
			
			MetaCreator cerator = new MetaCreator(conn);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("tracknm",  "Lasting Values");
			map.put("artistnm", "The Reform");
			map.put("sourcecd", "M");
			map.put("instanceid", "1");
			
			Mappee mappee = Mappee.create(map);
			cerator.createMeta(mappee);
			
			System.out.println("instanceID="+mappee.getAsString("instanceid"));
			System.out.println("artistID="+mappee.getAsString("artistid"));
			System.out.println("artistNM="+mappee.getAsString("artistnm"));
			System.out.println("trackID="+mappee.getAsString("trackid"));
			System.out.println("trackNM="+mappee.getAsString("tracknm"));
			System.out.println("sourceCD="+mappee.getAsString("sourcecd"));
			System.out.println("mappingCD="+mappee.getAsString("mappingcd"));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Maps a single artist and track name pair through an exact mapper backed by a SQL Server source
 * and a set of on-disk track and artist index directories. It builds the source, mapper and
 * writer, wraps the names in a mappee, and writes the mappee only when mapping succeeds.
 */
package com.weldatra.siren.mapper;

import java.util.HashMap;

public class MappingiTunes  {
	
	public Mappee main(String artistnm, String tracknm)
	{
		// Stays null if anything throws before Mappee.create, and that null is returned.
		Mappee mappee = null;
		MappingSource ms = null;

		try {
			try {
				ms = new MappingSource(
						"com.microsoft.sqlserver.jdbc.SQLServerDriver", 
						"jdbc:sqlserver://db-host.example:1435;databaseName=Siren;selectMethod=cursor;user=DB_USER;password=DB_PASSWORD;selectMethod=cursor", 
						new String[] {
								"C:\\Siren\\indicesQM\\qmtrackindex00",
								"C:\\Siren\\indicesQM\\qmtrackindex01",
								"C:\\Siren\\indicesQM\\qmtrackindex02",
								"C:\\Siren\\indicesQM\\qmtrackindex03",
								"C:\\Siren\\indicesQM\\qmtrackindex04",
								"C:\\Siren\\indicesQM\\qmtrackindex05",
								"C:\\Siren\\indicesQM\\qmtrackindex06",
								"C:\\Siren\\indicesQM\\qmtrackindex07",
								"C:\\Siren\\indicesQM\\qmtrackindex08",
								"C:\\Siren\\indicesQM\\qmtrackindex09"
								},
						"C:\\Siren\\indicesQM\\qmartistindex");
				Mapper mapper = new ExactMapper(ms);
				
				MapWriter dummy = MapWriter.create("com.weldatra.siren.mapper.DummyMapWriter", null);
				HashMap<String, Object> request = new HashMap<String, Object>();
				// The request map is handed to the writer before the track and artist names are
				// put into it.
				dummy.init(request);
				
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("artistnm", artistnm);
				hm.put("tracknm", tracknm);
				mappee = Mappee.create(hm);

				request.put("trackname", mappee.getAsString("tracknm") );
				request.put("artistname", mappee.getAsString("artistnm") );
				
				// When no match is found, the names are printed and null is returned.
				if(mapper.map(mappee)) {
					dummy.write(mappee);
				} else {
					System.out.println("실패 (M) " + mappee.getAsString("tracknm") + " / " + mappee.getAsString("artistnm") );
					mappee = null;
				}
			} catch (Exception ie) {
				ie.printStackTrace();
			}
		} catch (Throwable t) {
			// errors are swallowed; the caller gets whatever mappee was built so far
		} finally {
			// Runs on success, on a failed match and after any exception.
			if (ms != null) ms.close();
		}
		return mappee;
	}
}

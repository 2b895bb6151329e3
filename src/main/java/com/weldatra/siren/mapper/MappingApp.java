/*
 * Command-line batch run that maps up to 200 qminstance rows whose mapping code is still null.
 * Each row becomes a Mappee, sets the similar-track filter on the shared MappingSource, and then
 * goes through ExactMapper with AproxExactMapper linked behind it. Mapped rows go to the dummy
 * writer and then to the writer built by class name over the database connection; unmapped rows
 * are printed. Counts of codes B and C and the elapsed seconds are printed at the end, after which
 * the source is closed.
 */
package com.weldatra.siren.mapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;


public class MappingApp {

	
	public static void main(String[] args) {
		
		
		ResultSet rs = null;
		PreparedStatement pstmt = null, pstmtInsert = null;
		int mappedCountB=0;
		int mappedCountC=0;
		long startDt=0, endDt=0;
		int count=0;
		
		try {

			MappingSource ms = new MappingSource(
					"com.microsoft.sqlserver.jdbc.SQLServerDriver",
					"jdbc:sqlserver://mapping-db.example:1435;databaseName=Siren;selectMethod=cursor;user=dbuser;password=PASSWORD_PLACEHOLDER;selectMethod=cursor",
					new String[] {	
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mapping-A",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingABC",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingDEF",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingGHI",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingJKL",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingMNO",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingPQR",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingSTU",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingVWX",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingYZ-"},
					"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\artistmap");
			
			Mapper mapper = new ExactMapper(ms);
			// Only sets the next link; whether it runs depends on ExactMapper calling
			// callNextMapper.
			mapper.addMapperChain(new AproxExactMapper(ms));
			
			MapWriter mw = MapWriter.create("com.weldatra.siren.mapper.ITunesMapWriter", ms.getConnection());
			mw.init(new HashMap<String,Object>());
			
			// The dummy writer gets no connection and is initialised with request, the same map
			// object refilled for each row below.
			MapWriter dummy = MapWriter.create("com.weldatra.siren.mapper.DummyMapWriter",null);
			HashMap<String,Object> request = new HashMap<String,Object>();
			dummy.init(request);
			
			// Filtering on a null mappingCD selects unmapped rows; top 200 caps the batch size.
			pstmt = ms.getConnection().prepareStatement("SELECT top 200 itracknm as tracknm, iartistnm as artistnm, instanceid, sourcecd FROM qminstance where mappingCD is null", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			
			rs = pstmt.executeQuery();

			java.util.Iterator iter = Mappee.iterate(rs);
			
			count=0;
			mappedCountC=0;
			mappedCountB=0;
			startDt = System.currentTimeMillis();
			
			while (iter.hasNext()) {
				count++;
				
				Mappee mappee = (Mappee)iter.next();
				// Reads the tracknm and artistnm keys produced by the column aliases in the query.
				request.put("trackname", mappee.getAsString("tracknm"));
				request.put("artistname", mappee.getAsString("artistnm"));
				request.put("instanceid", mappee.getAsString("instanceid"));
				
				// Set for each row before map is called, so mapping works with this row's filter.
				ms.setSimilarTrackFilter(mappee);
				
				if (count%100==0)
					System.out.println("--------------"+count);
				
				if (mapper.map(mappee)==true) {
					dummy.write(mappee);

					// mappingcd must be non-null after a successful map; a null throws and the
					// outer catch stops the run.
					if (mappee.getAsString("mappingcd").equals("B"))
						mappedCountB++;
					else if (mappee.getAsString("mappingcd").equals("C"))
						mappedCountC++;
					
					mw.write(mappee);
				} else {
					System.out.println("실패M)" + mappee.getAsString("tracknm") + "/" + mappee.getAsString("artistnm"));
				}
			}
			
		// Only the statement is closed explicitly, before the totals are printed.
		try {
			if (pstmt!=null) pstmt.close();
		}catch (Exception ex) {
			System.out.println(ex);
		}
			
			
			endDt = System.currentTimeMillis();
			System.out.println("Mapping result : " + mappedCountB + "," + mappedCountC+"/"+count);
			// Elapsed time is whole seconds through integer division.
			System.out.println("Elappsed : " + ((endDt-startDt)/1000));
			
			ms.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

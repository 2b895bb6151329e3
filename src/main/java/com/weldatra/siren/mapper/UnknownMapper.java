/*
 * Fallback mapper that accepts any mappee, sets artistid and trackid to "0" and artistname to
 * "unknown", and marks it with mapping code Z.
 */
package com.weldatra.siren.mapper;

import java.util.HashMap;

public class UnknownMapper extends Mapper {

	public UnknownMapper(MappingSource ms) {
		super(ms);
	}

	/** To map a mappee */
	public boolean map(Mappee mappee) {

		HashMap<String, String> hm = new HashMap<String, String>();

		hm.put("artistid", "0");
		hm.put("trackid", "0");
		hm.put("artistname", "unknown");

		Mappee mapped = Mappee.create(hm);

		mappee.copyFrom(mapped, false);

		mappee.setMappingCode("Z");

		return true;
	}
}

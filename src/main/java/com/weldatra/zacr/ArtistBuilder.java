/*
 * Abstract contract for building an artist record through a JDBC Connection and a HashMap of
 * values, plus a database-vendor setter.
 */
package com.weldatra.zacr;

import java.sql.Connection;
import java.util.HashMap;

public abstract class ArtistBuilder {
	public abstract int makeArtist(Connection con, HashMap hash) throws Exception;
	public abstract void setDBMSVendor(String vendor);
}

/*
 * Base for writers that record a mapped Mappee. create loads a subclass by class name through its
 * no-argument constructor and gives it the connection. init must then be called with the request
 * scope before write.
 */
package com.weldatra.siren.mapper;

import java.sql.Connection;
import java.util.HashMap;

public abstract class MapWriter
{
    protected Connection conn; 
    protected HashMap<String, Object> requestScope;
    
    protected MapWriter()
    {
    }
    
    public static MapWriter create(String className, Connection conn) throws Exception
    {
        // Fails if the class is missing or has no accessible no-argument constructor, and the cast
        // throws if the class is not a MapWriter.
        MapWriter mw = (MapWriter)Class.forName(className).newInstance();
        mw.conn = conn;
        return mw;
    }
    
    public void init(HashMap<String, Object> requestScope) throws Exception
    {
        this.requestScope = requestScope;
    }
    public abstract boolean write(Mappee mappee);
}

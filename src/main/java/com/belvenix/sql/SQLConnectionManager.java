/*
 * Pooled JDBC connections, one pool per configured database.
 */
package com.belvenix.sql;

import com.belvenix.util.Config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out JDBC connections to the databases named in server.properties by their
 * sql.NAME.url, sql.NAME.user and sql.NAME.password keys, and takes them back for reuse.
 */
public class SQLConnectionManager {
    private static Config config = new Config();
    /** Free connections of each database, by database name. */
    private static Map pools = new HashMap();
    /** The database of each connection handed out, so free knows its pool. */
    private static Map databases = new HashMap();

    /**
     * Returns the connection freed last for this database, or a new one.
     *
     * @param dbName database name, as in the sql.NAME keys
     */
    public static synchronized Connection getConnection(String dbName) throws SQLException {
        List pool = (List) pools.get(dbName);
        if (pool != null && !pool.isEmpty())
            return (Connection) pool.remove(pool.size() - 1);
        Connection conn = DriverManager.getConnection(config.getString("sql." + dbName + ".url"),
                config.getString("sql." + dbName + ".user"), config.getString("sql." + dbName + ".password"));
        databases.put(conn, dbName);
        return conn;
    }

    /**
     * Gives a connection back to the pool of its database.
     */
    public static synchronized void free(Connection conn) {
        Object dbName = databases.get(conn);
        List pool = (List) pools.get(dbName);
        if (pool == null)
            pools.put(dbName, pool = new ArrayList());
        pool.add(conn);
    }
}

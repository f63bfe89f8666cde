/*
 * Conversions of JDBC results.
 */
package com.belvenix.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns JDBC results into lists and maps.
 */
public class SQLTransform {

    /**
     * Reads all remaining rows of a ResultSet into a List of Maps, each keyed by column name in
     * column order.
     */
    public static List toListOfMaps(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        List rows = new ArrayList();
        while (rs.next()) {
            Map row = new LinkedHashMap();
            for (int i = 1; i <= meta.getColumnCount(); i++)
                row.put(meta.getColumnName(i), rs.getObject(i));
            rows.add(row);
        }
        return rows;
    }
}

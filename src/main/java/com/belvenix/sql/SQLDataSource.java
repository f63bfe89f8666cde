/*
 * A datasource over one table of the default database.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.util.Config;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

/**
 * Fetches its fields from its table, on the database named by sql.defaultDatabase.
 */
public class SQLDataSource extends DataSource {
    private static Config config = new Config();
    private String tableName;
    private List fields;
    private Connection conn;

    public SQLDataSource(String tableName, List fields) {
        this.tableName = tableName;
        this.fields = fields;
    }

    /**
     * Runs SELECT of the fields from the table and keeps the connection until freeResources.
     */
    public DSResponse execute(DSRequest request) throws Exception {
        if (conn == null)
            conn = SQLConnectionManager.getConnection(config.getString("sql.defaultDatabase"));
        try (Statement statement = conn.createStatement()) {
            return new DSResponse(SQLTransform.toListOfMaps(
                    statement.executeQuery("SELECT " + String.join(", ", fields) + " FROM " + tableName)));
        }
    }

    public void freeResources() {
        if (conn != null)
            SQLConnectionManager.free(conn);
        conn = null;
    }

    /**
     * Returns the names of the fields that a fetch selects.
     */
    public List _getFieldNames() {
        return fields;
    }
}

/*
 * A request on a named datasource.
 */
package com.belvenix.datasource;

import com.belvenix.sql.SQLDataSource;
import com.belvenix.util.Config;
import com.belvenix.util.DataTools;

/**
 * Runs an operation on the datasource defined under datasource.NAME.tableName and
 * datasource.NAME.fields in server.properties.
 */
public class DSRequest {
    private static Config config = new Config();
    private String operationType;
    private String dataSourceName;
    private DataSource dataSource;
    private boolean freeOnExecute = true;

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    /**
     * When false, execute keeps its resources until freeResources is called.
     */
    public void setFreeOnExecute(boolean freeOnExecute) {
        this.freeOnExecute = freeOnExecute;
    }

    /**
     * Returns the datasource defined under the request's datasource name, or null when none is.
     */
    public DataSource getDataSource() {
        String prefix = "datasource." + dataSourceName + ".";
        if (dataSource == null && config.getString(prefix + "tableName") != null) {
            dataSource = new SQLDataSource(config.getString(prefix + "tableName"),
                    DataTools.arrayToList(config.getString(prefix + "fields").trim().split("\\s*,\\s*")));
        }
        return dataSource;
    }

    /**
     * Runs the request on its datasource; only "fetch" is known.
     */
    public DSResponse execute() throws Exception {
        if (!"fetch".equals(operationType))
            throw new Exception("Unsupported operation: " + operationType);
        try {
            return getDataSource().execute(this);
        } finally {
            if (freeOnExecute)
                freeResources();
        }
    }

    /**
     * Gives back the resources, such as a connection, that execute kept.
     */
    public void freeResources() {
        if (dataSource != null)
            dataSource.freeResources();
    }
}

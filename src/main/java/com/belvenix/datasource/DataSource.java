/*
 * The kinds of datasource that a DSRequest runs on.
 */
package com.belvenix.datasource;

/**
 * A named source of records, defined in server.properties and created by DSRequest.
 */
public abstract class DataSource {

    /**
     * Runs a request on this datasource.
     */
    public abstract DSResponse execute(DSRequest request) throws Exception;

    /**
     * Gives back what the last execute kept, such as a connection.
     */
    public abstract void freeResources();
}

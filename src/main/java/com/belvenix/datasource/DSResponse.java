/*
 * The result of a DSRequest.
 */
package com.belvenix.datasource;

import java.util.List;

/**
 * The records that a request gave.
 */
public class DSResponse {
    private List dataList;

    public DSResponse(List dataList) {
        this.dataList = dataList;
    }

    /**
     * Returns the records, each a Map from field name to value.
     */
    public List getDataList() {
        return dataList;
    }
}

/*
 * Holds one Long connection count, null until set, exposed by getter and setter.
 */
package com.cytatix.rpc.central.dr;

public class CsvPreviewResponse {
    Long totalConnections;

    public Long getTotalConnections() {
        return totalConnections;
    }

    public void setTotalConnections(Long totalConnections) {
        this.totalConnections = totalConnections;
    }
}

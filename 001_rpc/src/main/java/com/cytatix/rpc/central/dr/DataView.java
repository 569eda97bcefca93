/*
 * Pairs a list of ConnectionView rows with DrMetadata. The get_metadata and set_metadata names
 * keep the field's leading underscore.
 */
package com.cytatix.rpc.central.dr;

import java.util.List;

public class DataView {
    private List<ConnectionView> connections;
    private DrMetadata _metadata;

    public List<ConnectionView> getConnections() {
        return connections;
    }

    public void setConnections(List<ConnectionView> connections) {
        this.connections = connections;
    }

    public DrMetadata get_metadata() {
        return _metadata;
    }

    public void set_metadata(DrMetadata _metadata) {
        this._metadata = _metadata;
    }
}

/*
 * Holds a list of SZRMResponseDetails that starts empty rather than null, so callers can add
 * entries directly.
 */
package com.cytatix.rpc.central.sync;

import java.util.ArrayList;
import java.util.List;

public class SZRMResponse {
    private List<SZRMResponseDetails> list = new ArrayList<>();

    public SZRMResponse() {
    }

    public List<SZRMResponseDetails> getList() {
        return list;
    }

    public void setList(List<SZRMResponseDetails> list) {
        this.list = list;
    }
}

/*
 * Wraps the list of items the QC service returns; unknown JSON properties are ignored, so extra
 * fields in the reply don't fail deserialization.
 */
package com.cytatix.rpc.central.qc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * Reply of the QC service: the items found for the requested value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PraResponse {
    private List<ResponseItem> item;

    public List<ResponseItem> getItem() {
        return item;
    }

    public void setItem(List<ResponseItem> item) {
        this.item = item;
    }
}

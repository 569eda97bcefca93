/*
 * Lists the numeric message ids that ResponseInfo carries, together with a table that maps each id
 * back to its constant.
 */
package com.zalvotor.model.dto;

import java.util.Arrays;
import java.util.HashMap;

public enum ResponseMessage {
    CONTACT_INFO_EXISTS(1000),
    DONE(1001),
    VALIDATION_COMPLETED(1002),
    INVALID_DATA(1003),
    STREAM_PART(1004), // for paged transfer
    END_OF_STREAM(1005), // for paged transfer
    ITEM_EXISTS(1006),
    INVALID_STATE(1007),
    RID_CONTAINER(1008),
    UNKNOWN(1009);

    // Reverse search container
    private static final HashMap<Integer, ResponseMessage> lookup = new HashMap<>();
    static {
        Arrays.stream(ResponseMessage.values()).forEach( message -> lookup.put(message.getId(), message) );
    }

    private final int id;

    ResponseMessage(int id) {
        this.id = id;
    }

    /**
     * Unknown ids map to UNKNOWN instead of throwing: reverse(1001) gives DONE and reverse(42)
     * gives UNKNOWN. A null id also gives UNKNOWN, since the HashMap holds no null key.
     */
    public static ResponseMessage reverse(Integer id) {
        if( lookup.containsKey(id) ) {
            return lookup.get(id);
        } else {
            return UNKNOWN;
        }
    }

    public int getId() {
        return id;
    }
}

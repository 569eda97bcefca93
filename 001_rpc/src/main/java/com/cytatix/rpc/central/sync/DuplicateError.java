/*
 * Immutable record of a clashing rename: the type, id and proposed name. toJsonString serialises
 * it through the getters with a fresh ObjectMapper, giving an object with type, id and name keys,
 * and passes on any JsonProcessingException to the caller.
 */
package com.cytatix.rpc.central.sync;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A client rename that would give two siblings the same name; its JSON is the error body sent
 * back to the client.
 */
public class DuplicateError {
    private final String type;
    private final Long id;
    private final String name;

    public DuplicateError(String type, Long id, String name) {
        this.type = type;
        this.id = id;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String toJsonString() throws JsonProcessingException {
        return new ObjectMapper().writeValueAsString(this);
    }
}

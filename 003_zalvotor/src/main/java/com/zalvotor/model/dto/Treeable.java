package com.zalvotor.model.dto;

/**
 * Interface representing an object capable to be formed to tree structure. Object which implements this interface
 * will have the parentId property.
 */
public interface Treeable {

    /**
     * May be null for objects at the root of a tree.
     */
    String getParentId();

    void setParentId(String parentId);
}

/*
 * Marks a type whose published flag can be read and set.
 */
package com.zalvotor.model.dto.org;

public interface Publishable {

    boolean isPublished();
    void setPublished(Boolean published);
}

/*
 * Contract for objects with an archived flag that is set from a nullable Boolean.
 */
package com.zalvotor.model.dto.org;

public interface Archivable {

    boolean isArchived();

    void setArchived(Boolean archived);

}

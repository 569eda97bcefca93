/*
 * Pairs a fixed name and type with a changeable sort order, and uses the name as its string form.
 */
package com.zalvotor.ui.util;

import com.zalvotor.model.dto.DTOType;

/**
 * A menu entry: the shown name and the kind of content it opens, with an optional sort order.
 */
public class LinkItem {
    private final String name;
    private final DTOType type;
    /**
     * Null until set, so a missing order differs from 0.
     */
    private Integer sortOrder;

    public LinkItem(String name, DTOType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DTOType getType() {
        return type;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public String toString() {
        // JavaFX cells show an item through toString by default, so this is the shown text.
        return name;
    }
}

/*
 * Copies the id and text of a note but leaves out cableId, so the bean alone does not say which
 * cable it belongs to.
 */
package com.cytatix.rpc.central.dr;

/**
 * Note on the cable of a connection in the data review.
 */
public class NoteBean {
    private Long id;
    private String text;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

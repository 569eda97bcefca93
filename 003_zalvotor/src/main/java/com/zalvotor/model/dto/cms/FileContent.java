/*
 * Describes a file being sent or received as content. Only the file name travels on the wire: it
 * is appended after the Content fields and followed by commitSerialization. The selected File, the
 * InputStream, and the progress and state flags live only in memory. Callers set and read those
 * flags through plain setters with no checks between them. equals and hashCode add the file name
 * to what Content compares.
 */
package com.zalvotor.model.dto.cms;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.io.File;
import java.io.InputStream;
import java.util.Objects;

/**
 * Extension of {@link com.zalvotor.model.dto.cms.Content} class that represents the file transmission process.
 */
public class FileContent extends Content {

    /**
     * Filled only by the File constructor; there is no setter, and it stays null for an instance
     * made by the no-argument constructor and filled by parse.
     */
    private File selectedFile;
    private String fileName;
    private InputStream data;
    private double completionPercent = 0.0;
    private boolean initialized = false;
    private boolean outgoing = false;
    private boolean completed = false;
    private boolean canceled = false;

    public FileContent() {
        super();
    }

    public FileContent(File file) {
        super();
        selectedFile = file;
    }

    @Override
    public DTOType getType() {
        return DTOType.FILE_CONTENT;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(fileName);
        // The commit happens here rather than in Content because Content.serialize leaves it to
        // the subclass, after the subclass's own fields.
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        fileName = buffer.getString();
    }

    public File getSelectedFile() {
        return selectedFile;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String filename) {
        fileName = filename;
    }

    public InputStream getData() {
        return data;
    }

    public void setData(InputStream data) {
        this.data = data;
    }

    public double getCompletionPercent() {
        return completionPercent;
    }

    public void setCompletionPercent(double completionPercent) {
        this.completionPercent = completionPercent;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        FileContent that = (FileContent) o;
        // super.equals repeats the class check and compares id, content type and chunk size; the
        // local getClass test is still needed before the cast.
        return super.equals(o) && Objects.equals(fileName, that.fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), fileName);
    }
}

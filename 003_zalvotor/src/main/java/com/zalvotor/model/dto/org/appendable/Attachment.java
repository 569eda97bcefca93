/*
 * Holds a file attachment entry made of fileId and fileName and moves it through the binary
 * buffer. serialize writes the inherited appendable fields, then the two strings, then calls
 * commitSerialization; parse reads the strings back in the same order. equals and hashCode both
 * use getId plus the two strings, and getAppendableTypeId reports the ATTACHMENT code from the
 * inherited Type table.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Attachment extends Appendable {

    private String fileId;
    private String fileName;

    @Override
    public int getAppendableTypeId() {
        return Type.ATTACHMENT.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // fileId must come before fileName here because parse reads them in that order.
        dataLength += buffer.putString(fileId);
        dataLength += buffer.putString(fileName);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        fileId = buffer.getString();
        fileName = buffer.getString();
    }

    @Override
    public DTOType getType() {
        return DTOType.ATTACHMENT;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Attachment that = (Attachment) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(fileId, that.fileId) &&
                Objects.equals(fileName, that.fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), fileId, fileName);
    }
}

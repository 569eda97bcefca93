/*
 * Lists the report formats, each with the extension its file gets, without the leading dot.
 */
package com.zentera.webload.reporter.enums;

/**
 * Report file formats of the analytics generator, with the extension of the file it writes.
 */
public enum OutputFormat {
    DOC("doc"),
    ODT("odt"),
    HTML("html"),
    XLS("xls"),
    XLSX("xlsx"),
    RTF("rtf"),
    PDF("pdf"),
    CSV("csv"),
    /**
     * JUnit results are written as XML, so this format's extension is "xml", not its name.
     */
    JUNIT("xml");

    private final String fileExtension;

    OutputFormat(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getfileExtension() {
        return fileExtension;
    }
}

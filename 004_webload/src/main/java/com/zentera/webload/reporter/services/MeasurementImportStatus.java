package com.zentera.webload.reporter.services;

/**
 * Where an import stands: still running (not final), done, or failed with the importer's message.
 */
public final class MeasurementImportStatus {
    private final boolean importOk;
    private final boolean importFinal;
    private final String message;

    private MeasurementImportStatus(boolean importOk, boolean importFinal, String message) {
        this.importOk = importOk;
        this.importFinal = importFinal;
        this.message = message;
    }

    static MeasurementImportStatus importing() {
        return new MeasurementImportStatus(false, false, "Importing...");
    }

    static MeasurementImportStatus imported() {
        return new MeasurementImportStatus(true, true, "Imported");
    }

    static MeasurementImportStatus failed(String message) {
        return new MeasurementImportStatus(false, true, message);
    }

    public boolean isImportOk() {
        return importOk;
    }

    public boolean isImportFinal() {
        return importFinal;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "(" + message + ")";
    }
}

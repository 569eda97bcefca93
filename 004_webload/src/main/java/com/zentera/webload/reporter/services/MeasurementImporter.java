package com.zentera.webload.reporter.services;

import com.zentera.webload.reporter.model.statistics.MeasurementElement;

import java.util.List;

/**
 * Imports, on demand, the data of a session's measurements (and its logs) from the session files.
 */
public interface MeasurementImporter {
    /** Queues the imports and returns at once. */
    void addMeasurements(List<MeasurementElement> measurementElements);

    /**
     * Queues the import unless it is queued or done (or done and force is set), and waits for it
     * until timeoutEndMillis at most.
     */
    MeasurementImportStatus addMeasurementAndGetStatus(MeasurementElement measurementElement, long timeoutEndMillis,
                                                       boolean force);
}

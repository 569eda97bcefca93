package com.zentera.webload.reporter.services;

import com.zentera.webload.reporter.database.Database;
import com.zentera.webload.reporter.database.ImportAdapter;
import com.zentera.webload.reporter.model.statistics.Measurement;
import com.zentera.webload.reporter.model.statistics.MeasurementElement;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the imports one after the other on its own thread, through the importer of the bin folder.
 * A measurement is imported once; a failed import is tried again when asked again.
 */
public class MeasurementImporterImpl implements MeasurementImporter {
    private static final Logger log = LoggerFactory.getLogger(MeasurementImporterImpl.class);

    private final Database database;
    private final File binDir;
    private final Map<String, Future<?>> imports = new HashMap<>();
    private final ExecutorService queue = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "measurement-importer");
        thread.setDaemon(true);
        return thread;
    });

    public MeasurementImporterImpl(Database database, File binDir) {
        this.database = database;
        this.binDir = binDir;
    }

    @Override
    public void addMeasurements(List<MeasurementElement> measurementElements) {
        for (MeasurementElement element : measurementElements) {
            submit(element, false);
        }
    }

    @Override
    public MeasurementImportStatus addMeasurementAndGetStatus(MeasurementElement measurementElement, long timeoutEndMillis,
                                                              boolean force) {
        Future<?> job = submit(measurementElement, force);
        try {
            job.get(Math.max(0, timeoutEndMillis - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            return MeasurementImportStatus.imported();
        } catch (TimeoutException | InterruptedException e) {
            return MeasurementImportStatus.importing();
        } catch (ExecutionException e) {
            return MeasurementImportStatus.failed(e.getCause().getMessage());
        }
    }

    private synchronized Future<?> submit(MeasurementElement element, boolean force) {
        String key = element.getMeasurement() != null ? "measurement " + element.getId()
                : element.getName() + " " + element.getKey();
        Future<?> job = imports.get(key);
        if (job == null || (job.isDone() && (force || failed(job)))) {
            job = queue.submit(() -> {
                importElement(element);
                return null;
            });
            imports.put(key, job);
        }
        return job;
    }

    private static boolean failed(Future<?> job) {
        try {
            job.get();
            return false;
        } catch (InterruptedException | ExecutionException e) {
            return true;
        }
    }

    private void importElement(MeasurementElement element) throws Exception {
        String lsPath = element.getSessionData().getPath();
        Measurement measurement = element.getMeasurement();
        log.debug("Importing {} of {}", element, lsPath);
        if (measurement != null) {
            new ImportAdapter(binDir, database, lsPath, 0, measurement.getGeneratorName(), measurement.toString(),
                    String.valueOf(measurement.getId())).call();
            database.refreshMeasurementId(measurement);
        } else {
            new ImportAdapter(binDir, database, lsPath, 0, "", element.getName(), element.getKey()).call();
        }
    }
}

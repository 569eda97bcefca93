/*
 * Pairs a measurement element with its position among the series of a data source.
 */
package com.zentera.webload.reporter.database.datasource;

import com.zentera.webload.reporter.model.statistics.MeasurementElement;

/**
 * A series of a data source: the measurement it shows and its index among the series.
 */
public class DataSourceSeries {
    private final MeasurementElement measurement;
    private final int index;

    public DataSourceSeries(MeasurementElement measurement, int index) {
        this.measurement = measurement;
        this.index = index;
    }

    public MeasurementElement getMeasurement() {
        return measurement;
    }

    public int getIndex() {
        return index;
    }
}

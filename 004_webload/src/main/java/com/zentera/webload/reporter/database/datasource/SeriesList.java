/*
 * An ordered list of data source series that can also count how many of them show a hidden
 * measurement element.
 */
package com.zentera.webload.reporter.database.datasource;

import java.util.ArrayList;

/**
 * The series of a data source, in order.
 */
public class SeriesList extends ArrayList<DataSourceSeries> {
    private static final long serialVersionUID = 1L;

    public int getHiddenMeasurementNum() {
        // An empty list gives 0; every series must hold a non-null measurement element.
        int hidden = 0;
        for (DataSourceSeries series : this) {
            if (series.getMeasurement().isHidden()) {
                hidden++;
            }
        }
        return hidden;
    }
}

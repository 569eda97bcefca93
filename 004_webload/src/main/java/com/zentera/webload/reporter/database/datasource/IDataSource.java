package com.zentera.webload.reporter.database.datasource;

import java.util.Map;

/**
 * Chart data: for each x value, the y value of every series.
 */
public interface IDataSource extends Iterable<Map.Entry<Double, Double[]>> {
}

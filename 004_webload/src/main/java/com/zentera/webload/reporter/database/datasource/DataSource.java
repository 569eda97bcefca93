/*
 * Holds chart data as rows kept in ascending x order, each row an array with one slot per series.
 * addSeries registers a series and raises the count used to size new rows. add and get index a
 * row's array by series number, and a series with no value at some x holds null there. Rows keep
 * the length they had when created, so all series should be added before any value.
 */
package com.zentera.webload.reporter.database.datasource;

import com.zentera.webload.reporter.model.statistics.MeasurementElement;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DataSource implements IDataSource {
	private MeasurementElement axis;
	private SortedMap<Double, Double[]> data;
	private SeriesList seriesList;
	private int numberOfSeries;

	public DataSource(MeasurementElement axis) {
		this.axis = axis;

		data = new TreeMap<Double, Double[]>();
		seriesList = new SeriesList();
	}

	/**
	 * Creates the row on the first use of x. series must be below that row's length, which is the
	 * series count at the time the row was created.
	 */
	public void add(int series, Double x, Double y) {
		Double[] list = data.get(x);
		if (list == null) {
			list = new Double[numberOfSeries];
			data.put(x, list);
		}
		list[series] = y;
	}

	/**
	 * Returns the new series index, e.g. 0 for the first series, and sets the count to the old
	 * list size plus one.
	 */
	public int addSeries(MeasurementElement measurement) {
		int seriesListSize = seriesList.size();
		DataSourceSeries dataSourceSeries = new DataSourceSeries(measurement, seriesListSize);

		seriesList.add(dataSourceSeries);
		numberOfSeries = seriesListSize + 1;
		return seriesListSize;
	}

	public Double get(int series, Double x) {
		Double[] list = data.get(x);
		if (list == null) {
			return null;
		}
		return list[series];
	}

	private void setNumberOfSeries(int numberOfSeries) {
		this.numberOfSeries = numberOfSeries;

	}

	public MeasurementElement getAxis() {
		return axis;
	}

	public DataSourceSeries getSeries(int series) {
		return seriesList.get(series);
	}

	public int getNumberOfSeries() {
		return numberOfSeries;
	}

	/**
	 * Series count minus the number the list reports as hidden.
	 */
	public int getNotHiddenNum() {
		return numberOfSeries - seriesList.getHiddenMeasurementNum();
	}

	public SeriesList getSeriesList() {
		return seriesList;
	}

	@Override
	public Iterator<Map.Entry<Double, Double[]>> iterator() {
		return data.entrySet().iterator();
	}

	/**
	 * Returns 0 for empty data instead of the exception TreeMap.firstKey would throw.
	 */
	public Double firstKey() {
		if (this.data.isEmpty()) {
			return 0D;
		} else {
			return this.data.firstKey();
		}
	}

	public Double lastKey() {
		return this.data.isEmpty() ? 0D : this.data.lastKey();
	}

	public int size() {
		return this.data.size();
	}

	/**
	 * Clears the values only; registered series and the series count remain.
	 */
	public void reset() {
		data.clear();
	}

	/**
	 * With two series, x=0.1 prints null for series 0 and 43.32 for series 1, and x=20.1 prints
	 * 22.22 and null.
	 */
	public static void main(String[] args) {
		DataSource ds = new DataSource(MeasurementElement.TIME_MEASUREMENT);

		ds.setNumberOfSeries(2);
		ds.add(0, 20.1, 22.22);
		ds.add(0, 40.1, 23.32);
		ds.add(0, 60.1, 55.22);
		ds.add(0, 80.1, 66.22);

		ds.add(1, 0.1, 43.32);
		ds.add(1, 40.1, 43.32);
		ds.add(1, 60.1, 65.22);

		for (Map.Entry<Double, Double[]> entry : ds) {
			System.out.println("X=" + entry.getKey());
			Double[] valueList = entry.getValue();
			for (int i = 0; i < valueList.length; i++) {
				System.out.print(" Series " + i + ":" + valueList[i]);
			}
			System.out.println();
		}
	}
}

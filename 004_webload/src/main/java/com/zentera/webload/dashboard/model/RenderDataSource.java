package com.zentera.webload.dashboard.model;

import com.zentera.webload.reporter.model.session.SessionData;
import com.zentera.webload.reporter.model.statistics.MeasurementElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Chart data source holding a list of data series
 */
@XmlRootElement
public class RenderDataSource implements Serializable {
    private static final long serialVersionUID = 1L;

    public RenderDataSource() {
        setSeriesList(new ArrayList<>());
    }

    public List<RenderDataSeries> getSeriesList() {
        return seriesList;
    }

    public void setSeriesList(List<RenderDataSeries> seriesList) {
        this.seriesList = seriesList;
    }

    public void addSeries(MeasurementElement measurementElement, SessionData session, boolean relative, boolean includeSession) {
        seriesList.add(new RenderDataSeries(measurementElement, session, relative, includeSession));
    }

    private List<RenderDataSeries> seriesList;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RenderDataSource "); // append the size of each series
        for (RenderDataSeries series : seriesList) {
            sb.append(series.getTarget() + ":" + series.getDatapoints().size() + " ");
        }
        return sb.toString();
    }

    public String asDataText() {
        return asDataText(false, ",");
    }
    public String asDataText(boolean includeTime) {
        return asDataText(includeTime, ",");
    }
    /**
     * Writes a header row, then one row for each distinct timestamp, merged in time order across
     * all series.
     */
    public String asDataText(boolean includeTime, String delimiter) {
        StringBuilder sb = new StringBuilder();

        if (includeTime) {
            sb.append("Time");
            sb.append(delimiter);
        }
        // Write series names into sb
        for (int i = 0; i < seriesList.size(); i++) {
            final RenderDataSeries series = seriesList.get(i);
            sb.append(series.getTarget());
            if (i != seriesList.size()-1) {
              sb.append(delimiter);
            }
        }
        sb.append(System.lineSeparator());
        // merge the data
        final int[] indexArr = new int[seriesList.size()]; // will keep the datapoints index into each iteration

        while (true) {
            // Each pass picks the smallest pending timestamp. If every series is used up, time
            // stays at MAX_VALUE and output ends.
            double time = Double.MAX_VALUE; // minimal time option
            for(int i=0; i < seriesList.size(); ++i) {
                RenderDataSeries series = seriesList.get(i);
                List<List<Number>> datapoints = series.getDatapoints();

                if (indexArr[i] < datapoints.size()) {
                    double seriesTime = datapoints.get(indexArr[i]).get(TIME_IDX).doubleValue();
                    if(seriesTime < time) {
                        time = seriesTime;
                    }
                }
            }


            if(time == Double.MAX_VALUE) {
                // done
                return sb.toString();
            }

            // time to add series of values
            if (includeTime) {
                // %TT prints the time of day as HH:MM:SS; subtracting the raw offset cancels the
                // local zone shift the formatter applies. Daylight saving is not accounted for.
                sb.append(String.format("%1$TT", (long)time - TimeZone.getDefault().getRawOffset()));
                sb.append(delimiter);
            }

            for(int i=0; i < seriesList.size(); ++i) {
                RenderDataSeries series = seriesList.get(i);
                List<List<Number>> datapoints = series.getDatapoints();

                double seriesValue = 0.0;
                // A series with no point at this time writes 0.00 and keeps its index. For
                // example, with A at times 1 and 2 and B only at 2, the rows are "v,0.00" and then
                // "v,v". A series that has run out writes 0.00 too, so every row keeps as many
                // columns as the header.
                if (indexArr[i] < datapoints.size()
                        && datapoints.get(indexArr[i]).get(TIME_IDX).doubleValue() == time) {
                    seriesValue = datapoints.get(indexArr[i]).get(VALUE_IDX).doubleValue();
                    indexArr[i]++;
                }

                sb.append(String.format("%.2f", seriesValue));
                if (i != seriesList.size()-1 ) {
                     sb.append(delimiter);
                }
            }
            sb.append(System.lineSeparator());
        }
    }

    /**
     * Each datapoint is stored as [value, time].
     */
    private static final int VALUE_IDX = 0;
    private static final int TIME_IDX = 1;
}

/*
 * Collects the points of one chart series for a measurement element in one session. The
 * constructor fixes the target name and the time base, and callers then append points with
 * addTimeValue or addValue. getDatapoints returns the live list that receives those points.
 */
package com.zentera.webload.dashboard.model;

import com.zentera.webload.reporter.model.session.SessionData;
import com.zentera.webload.reporter.model.statistics.MeasurementElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One chart series (the Graphite /render shape): a target name and its [value, time] points, time in
 * milliseconds from the session start (relative) or from the epoch.
 */
public class RenderDataSeries {
    private String target;
    private final List<List<Number>> datapoints = new ArrayList<>();
    private final MeasurementElement measurementElement;
    private final boolean relative;
    private final Date baseTime;
    private boolean imported;

    public RenderDataSeries(MeasurementElement measurementElement, SessionData session, boolean relative,
                            boolean includeSession) {
        this.measurementElement = measurementElement;
        this.relative = relative;
        // In relative mode the base is the epoch itself, so x is just milliseconds from the
        // session start; otherwise the base is the session's start time.
        this.baseTime = relative ? new Date(0) : session.getStartTime();
        // Stores the session on the element itself, so from then on the element reports this
        // session.
        measurementElement.setSessionData(session);
        // With includeSession the target reads "session: element", for example "run1: Hits...",
        // which tells series of several sessions apart.
        this.target = includeSession ? session.getName() + ": " + measurementElement : measurementElement.toString();
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public List<List<Number>> getDatapoints() {
        return datapoints;
    }

    public MeasurementElement getMeasurementElement() {
        return measurementElement;
    }

    public boolean isImported() {
        return imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

    public Date getBaseTime() {
        return baseTime;
    }

    public boolean isRelative() {
        return relative;
    }

    /** Adds a point whose x is seconds from the session start. */
    public void addTimeValue(double seconds, double value) {
        // Example: 2.5 s gives x = 2500.0 in relative mode, or the start time in milliseconds plus
        // 2500 otherwise.
        addValue(baseTime.getTime() + seconds * 1000, value);
    }

    public void addValue(double x, double value) {
        // Value first and time second, as in the [value, time] pair of the render answer.
        datapoints.add(Arrays.asList(value, x));
    }
}

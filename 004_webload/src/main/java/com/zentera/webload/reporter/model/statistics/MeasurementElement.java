/*
 * Describes what a chart series or an import request refers to. It is either a statistic of a real
 * measurement, with its title, colour and hidden flag, or a pseudo element given by name, key and
 * value. A pseudo element has no measurement, so it has id 0, is neither imported nor resolved,
 * and matches with an empty generator and group. The session is attached later through
 * setSessionData.
 */
package com.zentera.webload.reporter.model.statistics;

import com.zentera.webload.reporter.enums.StatisticsEnum;
import com.zentera.webload.reporter.model.session.SessionData;

/**
 * A statistic of a measurement to be shown or imported, or a named pseudo element (an axis, or a
 * request such as "import_dat_file" whose key says what to import).
 */
public class MeasurementElement {
    /**
     * Shared constants for the time axis and the total load size; neither is bound to a session.
     */
    public static final MeasurementElement TIME_MEASUREMENT =
            new MeasurementElement("Time", "time", 0, null, StatisticsEnum.TIME);
    public static final MeasurementElement TOTAL_LOADSIZE_MEASUREMENT =
            new MeasurementElement("Load Size", "loadsize", 0, null, StatisticsEnum.CURRENT);

    private final Measurement measurement;
    private final StatisticsEnum statistics;
    private final String name;
    private final String key;
    private final int value;
    private SessionData sessionData;
    private final String title;
    private final String color;
    private final boolean hidden;

    public MeasurementElement(Measurement measurement, StatisticsType statisticsType, String title, String color,
                              boolean hidden) {
        this.measurement = measurement;
        // The statistic comes from the chosen statistic type, and the key is the measurement's id
        // as text.
        this.statistics = statisticsType.getStatisticsEnum();
        this.name = measurement.toString();
        this.key = String.valueOf(measurement.getId());
        // value is always 0 for measurement elements.
        this.value = 0;
        this.sessionData = null;
        this.title = title;
        this.color = color;
        this.hidden = hidden;
    }

    /**
     * A pseudo element with no statistic, so toString gives its bare name.
     */
    public MeasurementElement(String name, String key, int value, SessionData sessionData) {
        this(name, key, value, sessionData, null);
    }

    private MeasurementElement(String name, String key, int value, SessionData sessionData, StatisticsEnum statistics) {
        this.measurement = null;
        this.statistics = statistics;
        this.name = name;
        this.key = key;
        this.value = value;
        this.sessionData = sessionData;
        // Pseudo elements have an empty title and colour and are never hidden.
        this.title = "";
        this.color = "";
        this.hidden = false;
    }

    /** The session of a measurement's element is set by the series that shows it. */
    public void setSessionData(SessionData sessionData) {
        this.sessionData = sessionData;
    }

    public SessionData getSessionData() {
        return sessionData;
    }

    public long getId() {
        return measurement == null ? 0 : measurement.getId();
    }

    public StatisticsEnum getStatistics() {
        return statistics;
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public int getValue() {
        return value;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isImported() {
        // True only once the importer has loaded the measurement's data.
        return measurement != null && measurement.isImported();
    }

    public boolean isResolved() {
        // True for any measurement with a positive id, whether or not its data has been imported.
        return measurement != null && measurement.getId() > 0;
    }

    /** True when the agenda, group and measurement names and the statistic fit the match's patterns. */
    public boolean matches(MeasurementMatch match) {
        // The agenda is the generator name up to the first '@', so "login@LG1" gives "login",
        // while "Total" stays whole.
        String generator = measurement == null ? "" : measurement.getGeneratorName();
        String agenda = generator.contains("@") ? generator.substring(0, generator.indexOf('@')) : generator;
        // getGroupName may return null, which fails every non-null group pattern.
        String group = measurement == null ? "" : measurement.getGroupName();
        // Each pattern must match the whole name, as String.matches requires; a null pattern, or a
        // null statistic in the match, accepts anything.
        return fits(agenda, match.getAgendaName()) && fits(group, match.getGroupName())
                && fits(name, match.getMeasurementName())
                && (match.getStatistics() == null || match.getStatistics() == statistics);
    }

    private static boolean fits(String value, String regex) {
        // A null regex accepts any value, including null; with a regex, a null value never fits.
        return regex == null || (value != null && value.matches(regex));
    }

    @Override
    public String toString() {
        // Gives the measurement name, a dot and the statistic's display name, and only the bare
        // name for pseudo elements and the axis constants.
        return statistics == null || measurement == null ? name : name + "." + statistics;
    }
}

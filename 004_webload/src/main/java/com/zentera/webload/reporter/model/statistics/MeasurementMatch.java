package com.zentera.webload.reporter.model.statistics;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zentera.webload.reporter.enums.StatisticsEnum;
import com.zentera.webload.reporter.model.interfaces.XmlSerializable;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The class defines a measurement match according to regEx
 */
@XmlRootElement
public class MeasurementMatch implements XmlSerializable {

    /** The match name. */
    private String matchName;

    /** The agenda name (match can be restricted to an agenda) */
    private String agendaName;

    /** The name of the group. */
    private String groupName;

    /** The name of the measurement. */
    private String measurementName;

    /** The type of the statistics that should be presented (max, min, ...). */
    private StatisticsEnum statistics;

    /**
     * Excluded from JAXB and Jackson binding; only loadFromXml and serializeToXml carry this flag,
     * as the "hidden" attribute.
     */
    @XmlTransient
    @JsonIgnore
    private boolean isHidden;

    public void setMatchName(String matchName) {
        this.matchName = matchName;
    }

    /**
     * Builder method to set match name
     *
     * @param matchName match name
     * @return {@link MeasurementMatch} with match name set
     */
    public MeasurementMatch withMatchName(String matchName) {
        // Goes through the setter, while the other builder methods assign the field directly.
        setMatchName(matchName);
        return this;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Builder method to set group name
     *
     * @param groupName group name
     * @return {@link MeasurementMatch} with groupname set
     */
    public MeasurementMatch withGroupName(String groupName) {
        this.groupName = groupName;
        return this;
    }

    public void setMeasurementName(String measurementName) {
        this.measurementName = measurementName;
    }

    /**
     * Builder method to set measurement name
     *
     * @param measurementName measurement name
     * @return {@link MeasurementMatch}
     */
    public MeasurementMatch withMeasurementName(String measurementName) {
        this.measurementName = measurementName;
        return this;
    }

    public void setStatistics(
            StatisticsEnum statistics) {
        this.statistics = statistics;
    }

    public void setHidden(boolean hidden) {
        this.isHidden = hidden;
    }

    /**
     * Default constructor
     */
    public MeasurementMatch() {
    }

    /**
     * Copy Constructor
     */
    public MeasurementMatch(MeasurementMatch otherMeasurement) {
        // A field-by-field copy; strings and the enum are immutable, so the copy shares no mutable
        // state with the source.
        this.matchName = otherMeasurement.matchName;
        this.agendaName = otherMeasurement.agendaName;
        this.groupName = otherMeasurement.groupName;
        this.measurementName = otherMeasurement.measurementName;
        this.statistics = otherMeasurement.statistics;
        this.isHidden = otherMeasurement.isHidden;
    }

    /**
     * Gets the match name.
     *
     * @return match name
     */
    public String getMatchName() {
        return matchName;
    }

    public String getAgendaName() {
        return agendaName;
    }

    public void setAgendaName(String name) {
        this.agendaName = name;
    }

    /**
     * Gets the group name.
     *
     * @return the group name.
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Gets the measurement name.
     *
     * @return measurement name
     */
    public String getMeasurementName() {
        return measurementName;
    }

    /**
     * Has measurement name.
     *
     * @return True if has measurement name
     */
    public boolean hasMeasurementName() {
        return measurementName != null;
    }

    /**
     * Gets the statistics.
     *
     * @return the statistics
     */
    public StatisticsEnum getStatistics() {
        return statistics;
    }

    public boolean isHidden() {
        return isHidden;
    }

    /**
     * Load from xml.
     *
     * @param el DOM element to load from
     */
    @Override
    public void loadFromXml(final Element el) {
        // getAttribute returns "" for a missing attribute, so each field is set only when its
        // attribute has text; otherwise the current value is kept.
        final String matchAtt = el.getAttribute("matchName");
        if (matchAtt.length() > 0) {
            matchName = matchAtt;
        }
        final String agendaRegExp = el.getAttribute("agendaName");
        if (agendaRegExp.length() > 0) {
            agendaName = agendaRegExp;
        }
        final String groupRegExp = el.getAttribute("groupName");
        if (groupRegExp.length() > 0) {
            groupName = groupRegExp;
        }
        final String measurementRegExp = el.getAttribute("measurementName");
        if (measurementRegExp.length() > 0) {
            measurementName = measurementRegExp;
        }
        String statisticsType = el.getAttribute("statisticType");
        if (statisticsType.length() > 0) {
            // valueOf throws IllegalArgumentException for an unknown name and is case-sensitive;
            // the value must match a constant written by serializeToXml.
            statistics = StatisticsEnum.valueOf(el.getAttribute("statisticType"));
        }
        final String hiddenString = el.getAttribute("hidden");
        if (!hiddenString.isEmpty()) {
            // Any text other than "true" (ignoring case) parses as false.
            isHidden = Boolean.parseBoolean(hiddenString);
        }
    }

    /**
     * Serialize to xml.
     *
     * @param el DOM element to serialize to
     */
    @Override
    public void serializeToXml(final Element el, final Document doc) {
        // Appends a new child element under el instead of writing onto el; loadFromXml expects to
        // be handed that child.
        final Element child = doc.createElement(getXmlTag());
        if (matchName != null) {
            child.setAttribute("matchName", matchName);
        }
        if (agendaName != null) {
            child.setAttribute("agendaName", agendaName);
        }
        if (groupName != null) {
            child.setAttribute("groupName", groupName);
        }
        if (measurementName != null) {
            child.setAttribute("measurementName", measurementName);
        }
        if (statistics != null) {
            child.setAttribute("statisticType", statistics.name());
        }
        // Only true is written, because a missing attribute already reads back as false.
        if (isHidden) {
            child.setAttribute("hidden", Boolean.TRUE.toString());
        }
        el.appendChild(child);
    }

    @Override
    public String toString() {
        return String.format("Match: %s. Agenda:%s, Group:%s, Name:%s,Type:%s", matchName, agendaName, groupName, measurementName,
                             statistics);
    }

    /**
     * Gets the collection tag.
     *
     * @return the collection tag.
     */
    @Override
    @XmlTransient
    @JsonIgnore
    public String getCollectionXmlTag() {
        return "matchList";
    }

    /**
     * Gets the tag.
     *
     * @return the tag.
     */
    @Override
    @XmlTransient
    @JsonIgnore
    public String getXmlTag() {
        return "measurementMatch";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MeasurementMatch that = (MeasurementMatch) o;
        // Unlike SessionData, equality covers every field including isHidden, and hashCode uses
        // the same set so the two stay consistent.
        return isHidden == that.isHidden && Objects.equals(matchName, that.matchName) && Objects
            .equals(agendaName, that.agendaName)
                && Objects.equals(groupName, that.groupName) && Objects
            .equals(measurementName, that.measurementName) && statistics == that.statistics;
    }

    @Override
    public int hashCode() {
        return Objects.hash(matchName, agendaName, groupName, measurementName, statistics, isHidden);
    }
}

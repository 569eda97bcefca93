package com.zentera.webload.reporter.model.session;

import com.zentera.webload.reporter.Messages;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.text.DateFormat;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.LoggerFactory;

/**
 * The Class SessionData.
 */
@XmlRootElement
@ApiModel(description = "Represents a load session")
public final class SessionData {

    /** The session id. */
    private int sessionId;

    /** The name. */
    private String name;

    /** The report resolution. */
    private int reportResolution;

    /** The start time. */
    private Timestamp startTime;

    /** The end time. */
    private Timestamp endTime;

    /** The path. */
    private String path;

    /** The return code. */
    private String returnCode;

    /** The failed reason. */
    private String failedReason;

    /** The test description. */
    private String testDescription;

    private String origName;

    private String sessionDescription;

    private String externalId;

    /**
     * Instantiates a new session data.
     */
    public SessionData() {
    }

    /**
     * Instantiates a new session data.
     *
     * @param id               the id
     * @param name             the name
     * @param path             the path
     * @param startTime        the start time
     * @param endTime          the end time
     * @param reportResolution the report resolution
     * @param returnCode       return code
     * @param failedReason     failed reason
     * @param testDescription  custom field test description
     */
    public SessionData(final int id, final String name, final String path,
                       final Timestamp startTime, final Timestamp endTime, final int reportResolution
            , final String returnCode, final String failedReason, final String testDescription,
                       final String sessionDescription, final String externalId) {
        this.sessionId = id;
        // The regex turns a trailing "T" followed by four digits into a space and "HH:MM", e.g.
        // "Load_2021-05-03T1430" becomes "Load_2021-05-03 14:30"; the raw value is kept in
        // origName. A null name throws here.
        this.name = name.replaceAll("([\\s\\S]*?)(T)(\\d\\d)(\\d\\d)", "$1 $3:$4");
        this.origName = name;
        this.path = path;
        this.returnCode = returnCode;
        this.failedReason = failedReason;
        this.testDescription = testDescription;
        this.sessionDescription = sessionDescription;
        this.externalId = externalId;
        if (startTime == null) {
            LoggerFactory.getLogger(getClass()).warn("Session {} : {} does not have a start-time",
                                                     id, name);
            // A missing start time becomes the epoch (0 ms), so getStartTime() is never null and
            // the time helpers below can call getTime() without a null check.
            this.startTime = new Timestamp(0L);
        } else {
            this.startTime = startTime;
        }
        if (endTime == null) {
            LoggerFactory.getLogger(getClass()).warn("Session {} : {} does not have an end-time",
                                                     id, name);
            // A missing end time becomes 0 ms, which getEstimatedEndTime and resolveFilter treat
            // as an offset of zero from now, i.e. a running session.
            this.endTime = new Timestamp(0L);
        } else {
            this.endTime = endTime;
        }
        this.reportResolution = reportResolution;
    }

    /**
     * Gets the report resolution.
     *
     * @return Report resolution
     */
    @ApiModelProperty(example = "20", value = "The duration of each time slot in seconds")
    public int getReportResolution() {
        return this.reportResolution;
    }

    /**
     * Gets the session id.
     *
     * @return Session id
     */
    @ApiModelProperty(required = true, example = "1",
            value = "The session id. Used in other operations")
    public int getSessionId() {
        return this.sessionId;
    }

    /**
     * Gets the name.
     *
     * @return Name
     */
    @XmlElement(name = "text")
    @ApiModelProperty(example = "My Session", value = "Session name")
    public String getName() {
        return this.name;
    }

    /**
     * Replaces only the display name; origName keeps the value given to the constructor.
     */
    public void setName(final String newName) {
        this.name = newName;
    }

    /**
     * Gets the original name.
     *
     * @return Name
     */
    @XmlElement(name = "displayText")
    @ApiModelProperty(example = "My Session", value = "Session orig name")
    public String getOrigName() {
        return this.origName;
    }

    /**
     * Gets the path to the session file.
     *
     * @return Path to session file
     */
    @ApiModelProperty(example = "c:\\my.ls", value = "Local path used to import the session")
    public String getPath() {
        return this.path;
    }

    /**
     * Gets the start time.
     *
     * @return Start time
     */
    @ApiModelProperty(example = "1460116571000", value = "Time session started")
    public Timestamp getStartTime() {
        return this.startTime;
    }

    /**
     * Gets the end time. A value of 0 signifies that the session is currently running.
     *
     * @return End time. 0 for running
     */
    @ApiModelProperty(example = "1460116871000",
            value = "Time session ended. 0 for currently running session")
    public Timestamp getEndTime() {
        return this.endTime;
    }

    /**
     * Gets the start time as a string formatted for displaying.
     *
     * @return Start time formated string
     */
    @XmlTransient
    @ApiModelProperty(hidden = true)
    public String getStartTimeString() {
        // The formatter is built per call because DateFormat instances are not thread-safe; output
        // follows the default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(this.startTime);
    }

    /**
     * Gets the end time as a string formatted for displaying.
     *
     * @return End time formated string
     */
    @XmlTransient
    @ApiModelProperty(hidden = true)
    public String getEndTimeString() {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(this.endTime);
    }

    /**
     * Gets the tag for this session
     *
     *  @return Session tag
     */
    @XmlTransient
    @ApiModelProperty(hidden = true)
    public String getXmlTag() {
        return "sessionData";
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(Messages.SessionData_7);
        builder.append(this.name);
        builder.append(Messages.SessionData_8);
        builder.append(getStartTimeString());
        builder.append(Messages.SessionData_9);
        builder.append(getEndTimeString());

        return builder.toString();
    }


    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Identity is the session id alone, matching equals, so two records with the same id
        // collide in sets and maps even if every other field differs.
        return this.sessionId;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SessionData other = (SessionData) obj;
        // Only sessionId is compared; name, times and return code are ignored.
        if (this.sessionId != other.sessionId) {
            return false;
        }
        return true;
    }

    /**
     * Gets the return code
     *
     * @return return code
     */
    @ApiModelProperty(example = "Test passed", value = "The session return code",
            allowableValues = "Running,Test Passed,Test Failed")
    public String getReturnCode() {
        return this.returnCode;
    }

    /**
     * Gets the failed reason
     *
     * @return failed reason
     */
    @ApiModelProperty(value = "For failed reason, text with failure reason", example = "Test passed")
    public String getFailedReason() {
        return this.failedReason;
    }


    /**
     * Getting the custom field test description
     *
     * @return test description
     */
    @ApiModelProperty(value = "Custom field test description. " +
            "For dashboard tests, this is the test name")
    public String getTestDescription() {
        return this.testDescription;
    }

    @ApiModelProperty(value = "Custom field session description.")
    public String getSessionDescription() {
        return this.sessionDescription;
    }

    @ApiModelProperty(value = "Custom field session external execution id.")
    public String getExternalId() {
        return this.externalId;
    }

    /**
     * Returns if the session is still running
     *
     * @return the running status
     */
    @XmlTransient
    @ApiModelProperty(hidden = true)
    public boolean isRunning() {
        // Throws a NullPointerException when returnCode is null, e.g. after the no-argument
        // constructor. A code ending in "*" also counts as running.
        return this.returnCode.equals("Running") || this.returnCode.equals(
            "Loading") || this.returnCode.endsWith(
            "*");
    }

    /**
     * Gets the estimated end time, even when the session is running
     *
     * @return Estimated end time in seconds
     */
    @XmlTransient
    @ApiModelProperty(hidden = true)
    public long getEstimatedEndTime() {
        long sessionEnd = this.endTime.getTime();
        final long sessionStart = this.startTime.getTime();

        // an end time within the first day is taken as an offset from the current time
        if (sessionEnd < 86400000L) {
            // For example an end of 0 ms with now at 1,000,000 ms gives an end of 1,000,000 ms, so
            // the duration grows while the session runs.
            sessionEnd = System.currentTimeMillis() + sessionEnd;
        }

        // Integer division truncates toward zero, e.g. 299,999 ms becomes 299 seconds.
        return (sessionEnd - sessionStart) / 1000;
    }

    /**
     * Calculates the filters for a session based on the range and type
     *
     * @param filter filter value
     * @param relative the type
     *
     * @return For Clean or absolute: period in seconds.
     * For relative: session relative seconds.
     */
    public long resolveFilter(final long filter, final boolean relative) {
        // Delegates with the current time; the three-argument form lets callers and tests fix
        // "now".
        return resolveFilter(filter, relative, System.currentTimeMillis());
    }

    /**
     * Result is in seconds relative to the session start: 0 means open-ended, a positive relative
     * filter passes through, a positive absolute filter is epoch seconds minus the start, and a
     * negative filter counts back from the session end.
     */
    public long resolveFilter(final long filter, final boolean relative, final long now) {
        //"From the beginning" and "until the end" are signified by 0
        if (filter == 0) {
            return 0;
        }

        else if (filter > 0) {  //absolute or relative clean
            if (relative) { //absolute clean time
                return filter;
            } else {//absolute real time
                final long sessionStart = this.startTime.getTime() / 1000;
                // For example a filter of 1,460,116,600 with a start of 1,460,116,571 seconds
                // gives 29.
                return filter - sessionStart;
            }
        }
        //else we're talking about relative session time filters
        //the high value needs to be negative (relative-real), but need to translate that into a
        //relative-clean
        else {
            final long sessionStart = this.startTime.getTime() / 1000;
            long sessionEnd = this.endTime.getTime();
            if (sessionEnd < 86400000L) {
                // Same rule as getEstimatedEndTime: an end below one day is an offset added to
                // now.
                sessionEnd = now + sessionEnd;
            }
            sessionEnd = sessionEnd / 1000;

            long relativeSessionEnd = sessionEnd - sessionStart;
            // For example a session 300 seconds long with a filter of -60 gives 240, i.e. one
            // minute before the end.
            return relativeSessionEnd + filter;
        }
    }
}

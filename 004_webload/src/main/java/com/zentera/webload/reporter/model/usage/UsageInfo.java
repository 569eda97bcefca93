package com.zentera.webload.reporter.model.usage;

import com.zentera.webload.reporter.Messages;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.LoggerFactory;

/**
 * The Class UsageInfo.
 */
@XmlRootElement
@ApiModel(description = "Represents a usage info record")
public final class UsageInfo {

    /** The customer id. */
    private long customerId;

    /** the startTime */
    private Timestamp startTime;

    /** The end time. */
    private Timestamp endTime;

    //license vuh for this period
    private double licensedHours;

    //hours used for this period
    private double usedHours;

    //pure hours licensed for this period
    private double licensedPureHours;

    //hours used for this period
    private double usedPureHours;

    //maximum vu per test during this license period
    private int maxvu;

    //total maximum "vu" for this customer during this license period
    private int totalmaxvu;

    //maximum test runs during this license period
    private int maxtestruns;

    //actual test runs for this period
    private int actualtestruns;

    //max test duration for this period
    private int maxtestduration;

    //max concurrent runs during this license period
    private int maxconcurrenttests;

    //max load zones during this license period
    private int maxloadzones;

    //max data retention during this license period
    private int dataretention;

    //license features
    private int licensefeatures;




    /**
     * Instantiates a new usage info data
     */
    public UsageInfo() {
    }

    /**
     * @param id customer id
     */
    public UsageInfo(final long id, final Timestamp startTime, final Timestamp endTime, final double licensedPureHours,
                     final double usedPureHours,final double licensedHours, final double usedHours,
                     final int maxvu,
                     final int totalmaxvu, final int maxtestruns,
                     final int actualtestruns, final int maxtestduration, final int maxconcurrenttests,
                     final int maxloadzones,
                     final int dataretention, final int licensefeatures) {
        this.customerId = id;
        if (startTime == null) {
            // The message has two placeholders but only the id is passed, so the second "{}" is
            // printed literally.
            LoggerFactory.getLogger(getClass()).warn("usageinfo {} : {} does not have a start-time",
                                                     id);
            // A missing start time becomes the epoch, so the time helpers can call getTime()
            // without a null check.
            this.startTime = new Timestamp(0L);
        } else {
            this.startTime = startTime;
        }
        if (endTime == null) {
            LoggerFactory.getLogger(getClass()).warn("usageinfo {} : {} does not have an end-time",
                                                     id);
            // A missing end time becomes 0 ms, which getEstimatedEndTime treats as "still active"
            // and measures up to now.
            this.endTime = new Timestamp(0L);
        } else {
            this.endTime = endTime;
        }
        this.licensedPureHours = licensedPureHours;
        this.usedPureHours = usedPureHours;
        this.licensedHours = licensedHours;
        this.usedHours = usedHours;
        this.maxvu = maxvu;
        this.totalmaxvu = totalmaxvu;
        this.maxtestruns = maxtestruns;
        this.actualtestruns = actualtestruns;
        this.maxtestduration = maxtestduration;
        this.maxconcurrenttests = maxconcurrenttests;
        this.maxloadzones = maxloadzones;
        this.dataretention = dataretention;
        this.licensefeatures = licensefeatures;
    }

    /**
     * Gets the customer id.
     *
     * @return Customer id
     */
    @ApiModelProperty(required = true, example = "1",
            value = "The customer id. Used in other operations")
    public long getCustomerId() {
        return this.customerId;
    }

    /**
     * Gets the start time.
     *
     * @return Start time
     */
    @ApiModelProperty(example = "1460116571000", value = "Time usageinfo started")
    public Timestamp getStartTime() {
        return this.startTime;
    }

    /**
     * Gets the end time.
     *
     * @return End time
     */
    @ApiModelProperty(example = "1460116871000", value = "Time usageinfo ended.")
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
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
            .format(this.startTime);
    }

    /**
     * Gets the end time as a string formatted for displaying.
     *
     * @return End time formated string
     */
    @XmlTransient
    @ApiModelProperty(hidden = true)
    public String getEndTimeString() {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
            .format(this.endTime);
    }

    /**
     * Gets the tag for this usage info
     *
     *  @return usage info tag
     */
    @XmlTransient
    @ApiModelProperty(hidden = true)
    public String getXmlTag() {
        // Returns the same tag as SessionData.
        return "sessionData";
    }

    @XmlElement(name = "licensedhours")
    @ApiModelProperty(example = "100", value = "licenses VUH for this period")
    public double getLicensedHours() {
        return licensedHours;
    }

    @XmlElement(name = "usedhours")
    @ApiModelProperty(example = "100", value = "licenses VUH used for this period")
    public double getUsedHours() {
        return usedHours;
    }

    @XmlElement(name = "licensedpurehours")
    @ApiModelProperty(example = "100", value = "licenses hours for this period")
    public double getLicensedPureHours() {
        return licensedPureHours;
    }

    @XmlElement(name = "usedpurehours")
    @ApiModelProperty(example = "100", value = "licenses hours used for this period")
    public double getUsedPureHours() {
        return usedPureHours;
    }

    @XmlElement(name = "maxvu")
    @ApiModelProperty(example = "100", value = "max vu per test during this license period")
    public double getMaxvu() {
        return maxvu;
    }

    @XmlElement(name = "totalmaxvu")
    @ApiModelProperty(example = "100", value = "total max vu for customer during this license period")
    public double getTotalMaxvu() {
        return totalmaxvu;
    }

    @XmlElement(name = "maxtestruns")
    @ApiModelProperty(example = "100", value = "max test runs during this license period")
    public double getMaxtestruns() {
        return maxtestruns;
    }

    @XmlElement(name = "actualtestruns")
    @ApiModelProperty(example = "100", value = "actual test runs for this period")
    public double getActualtestruns() {
        return actualtestruns;
    }

    @XmlElement(name = "maxtestduration")
    @ApiModelProperty(example = "100", value = "max test duration for this period")
    public double getMaxtestduration() {
        return maxtestduration;
    }

    @XmlElement(name = "maxconcurrenttests")
    @ApiModelProperty(example = "100", value = "max concurrent runs during this license period")
    public double getMaxconcurrenttests() {
        return maxconcurrenttests;
    }

    @XmlElement(name = "maxloadzones")
    @ApiModelProperty(example = "100", value = "max load zones during this license period")
    public double getMaxloadzones() {
        return maxloadzones;
    }

    @XmlElement(name = "dataretention")
    @ApiModelProperty(example = "100", value = "max data retention during this license period")
    public double getDataretention() {
        return dataretention;
    }

    @XmlElement(name = "licensefeatures")
    @ApiModelProperty(example = "100", value = "license features")
    public int getLicensefeatures() {
        return licensefeatures;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Reuses SessionData's message text, with the customer id where the session name would go.
        final StringBuilder builder = new StringBuilder(Messages.SessionData_7);
        builder.append(this.customerId);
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
        // The cast keeps only the low 32 bits of the id; ids differing only above them share a
        // hash, which is allowed since equals still compares the full long.
        return (int)this.customerId;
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
        final UsageInfo other = (UsageInfo) obj;
        if (this.customerId != other.customerId) {
            return false;
        }
        // Equality needs the same customer and the same period; hashCode uses the id only, which
        // stays consistent because equal objects share an id.
        if (!Objects.equals(this.startTime, other.startTime) || !Objects.equals(this.endTime, other.endTime)) {
            return false;
        }
        return true;
    }

    /**
     * Gets the estimated end time, even when the UsageInfo is still active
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
            // For example an end of 0 ms with now at 1,000,000 ms gives an end of 1,000,000 ms.
            sessionEnd = System.currentTimeMillis() + sessionEnd;
        }

        return (sessionEnd - sessionStart) / 1000;
    }

    @XmlTransient
    @ApiModelProperty(hidden = true)
    public boolean isEmpty() {
        // A record counts as empty only when licensefeatures is 0, whatever the hours and limits
        // hold.
        return (licensefeatures==0);

    }


}

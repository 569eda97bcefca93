/*
 * Models one log message from a load session for the REST API, with Swagger annotations describing
 * each property. A record can be built from a raw severity index or from a Severity value.
 * CompareOperator maps operator names to their comparison symbols, and severityByName turns a name
 * into a Severity. equals and hashCode make records comparable by their content.
 */
package com.zentera.webload.dashboard.model;

import com.zentera.webload.dashboard.exception.DashboardException;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.LoggerFactory;

@XmlRootElement
@ApiModel(description = "Log Message record")
public class LogData {
    private String sessionName;
    private int sessionId;
    private long time;
    private LogData.Severity severity;
    private String agendaname;
    private String generatorname;
    private String message;
    private String clientId;

    /**
     * The declaration order sets the numeric index used by the int constructor: All=0, Info=1,
     * Warning=2, Error=3 and Fatal=4.
     */
    public static enum Severity {
        All,
        Info,
        Warning,
        Error,
        Fatal
    }

    /**
     * Each constant carries its symbol; for example, ge.op() returns ">=".
     */
    public static enum CompareOperator {
        eq("="),
        ne("!="),
        gt(">"),
        lt("<"),
        ge(">="),
        le("<=");

        public final String op;

        public String op() {
            return op;
        }

        CompareOperator(String op) {
            this.op = op;
        }
    }
    public LogData() {

    }

    public LogData(String sessionName, int sessionId, long time, int severityNum, String agendaname, String generatorname, String message, String clientId) {
        // Indexes of 5 or more are logged and fall back to 0, so a raw severity of 7 is stored as
        // All.
        if (severityNum >= Severity.values().length) {
            LoggerFactory.getLogger(LogData.class).warn("Invalid severity in log:" + severityNum);
            severityNum = 0;
        }
        this.sessionName = sessionName;
        this.sessionId = sessionId;
        this.time = time;
        this.severity = Severity.values()[severityNum];
        this.agendaname = agendaname;
        this.generatorname = generatorname;
        this.message = message;
        this.clientId = clientId;
    }

    public LogData(String sessionName, int sessionId, long time, LogData.Severity severity, String agendaname, String generatorname, String message, String clientId) {
        this.sessionName = sessionName;
        this.sessionId = sessionId;
        this.time = time;
        this.severity = severity;
        this.agendaname = agendaname;
        this.generatorname = generatorname;
        this.message = message;
        this.clientId = clientId;
    }


    @ApiModelProperty( example = "My Session", value = "Session Name", required = true)
    public String getSessionName() {
        return sessionName;
    }

    @ApiModelProperty( example = "1", value = "The Session Id - use in other operations to identify the session", required = true)
    public int getSessionId() {
        return sessionId;
    }

    /**
     * The stored milliseconds are a long, but they are returned widened to a double.
     */
    @ApiModelProperty( value = "Message time in milliseconds", required = true)
    public double getTime() {
        return time;
    }

    @ApiModelProperty( example = "Warning", value = "Message Severity", required = true)
    public Severity getSeverity() {
        return severity;
    }

    @ApiModelProperty( example = "My Agenda", value = "The agenda generating the message", required = false)
    public String getAgendaname() {
        return agendaname;
    }

    @ApiModelProperty( example = "LG1", value = "The load-generator generating the message", required = false)
    public String getGeneratorname() {
        return generatorname;
    }

    @ApiModelProperty( example = "Hello", value = "Log message text", required = true)
    public String getMessage() {
        return message;
    }

    @ApiModelProperty( value = "client id", required = true)
    public String getClientId() {
        return clientId;
    }

    /**
     * Needs the exact, case-sensitive constant name: "Warning" works, while "warning" throws a
     * DashboardException that wraps the IllegalArgumentException.
     */
    public static Severity severityByName(String severityName) {
        try {
            return Severity.valueOf(severityName);
        } catch (IllegalArgumentException e) {
            throw new DashboardException("Invalid severity " + severityName, e);
        }
    }

    /**
     * Hashes the agenda, generator, message, session id, severity and time. These are a subset of
     * the fields equals compares, so equal records always hash alike. Time is widened to a double,
     * and its bits are folded into one int.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((agendaname == null) ? 0 : agendaname.hashCode());
        result = prime * result + ((generatorname == null) ? 0 : generatorname.hashCode());
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        result = prime * result + sessionId;
        result = prime * result + ((severity == null) ? 0 : severity.hashCode());
        long temp;
        temp = Double.doubleToLongBits(time);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LogData other = (LogData) obj;
        if (agendaname == null) {
            if (other.agendaname != null)
                return false;
        } else if (!agendaname.equals(other.agendaname))
            return false;
        if (generatorname == null) {
            if (other.generatorname != null)
                return false;
        } else if (!generatorname.equals(other.generatorname))
            return false;
        if (message == null) {
            if (other.message != null)
                return false;
        } else if (!message.equals(other.message))
            return false;
        if (sessionId != other.sessionId)
            return false;
        if (severity != other.severity)
            return false;
        if (clientId == null) {
            if (other.clientId != null)
                return false;
        } else if (!clientId.equals(other.clientId))
            return false;
        if (Double.doubleToLongBits(time) != Double.doubleToLongBits(other.time))
            return false;
        return true;
    }
}

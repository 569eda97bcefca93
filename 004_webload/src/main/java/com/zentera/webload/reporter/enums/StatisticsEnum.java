/*
 * Names each kind of statistic with a display name for users and the data column that holds its
 * value. toString gives the display name, which is also the name of a statistic node in metric
 * queries.
 */
package com.zentera.webload.reporter.enums;

import com.zentera.webload.reporter.Messages;

/**
 * The statistics kept for a measurement in each time slot, and the two axes (time, whole session).
 * getSqlField names the column of sessionstatdata that holds the value.
 */
public enum StatisticsEnum {
    CURRENT(Messages.StatisticsEnum_Current, "cur_value"),
    AVERAGE(Messages.StatisticsEnum_Average, "avg_value"),
    MIN(Messages.StatisticsEnum_Min, "min_value"),
    MAX(Messages.StatisticsEnum_Max, "max_value"),
    COUNT(Messages.StatisticsEnum_Count, "count_value"),
    SUM(Messages.StatisticsEnum_Sum, "sum_value"),
    STDEV(Messages.StatisticsEnum_STDev, "stdev_value"),
    /**
     * PERCENTILE and SUMMARY read the same column as CURRENT.
     */
    PERCENTILE(Messages.StatisticsEnum_Percentile, "cur_value"),
    SUMMARY(Messages.StatisticsEnum_Summary, "cur_value"),
    /**
     * TIME's display name also names the statistic group of every measurement.
     */
    TIME(Messages.StatisticsEnum_Time, "time");

    private final String displayName;
    private final String sqlField;

    StatisticsEnum(String displayName, String sqlField) {
        this.displayName = displayName;
        this.sqlField = sqlField;
    }

    public String getSqlField() {
        return sqlField;
    }

    @Override
    public String toString() {
        return displayName;
    }
}

/*
 * A node for one measurement in the statistics tree, below a measurement group and above a single
 * statistic group that holds its statistic types. It keeps two ids: id, the definition's own, and
 * measurementid, which the importer sets through setMeasurementid.
 */
package com.zentera.webload.reporter.model.statistics;

import com.zentera.webload.reporter.enums.StatisticsEnum;
import com.zentera.webload.reporter.model.interfaces.IStatistic;

import java.util.Collections;
import java.util.List;

/**
 * A measurement of a session (one row of sessionstatdef). Its data is in sessionstatdata under its
 * id once imported; measurementid stays 0 until the importer has loaded that data.
 */
public class Measurement implements IStatistic {
    private final long id;
    private int measurementid;
    private final String name;
    private final String generatorName;
    private final IStatistic parent;
    private final StatisitcGroup statisticGroup;

    public Measurement(IStatistic parent, String generatorName, String name, int measurementid, long id) {
        this.parent = parent;
        this.generatorName = generatorName;
        this.name = name;
        this.measurementid = measurementid;
        this.id = id;
        // Every measurement gets its own group, named with TIME's display name.
        this.statisticGroup = new StatisitcGroup(this, StatisticsEnum.TIME.toString());
    }

    public long getId() {
        return id;
    }

    public void setMeasurementid(int measurementid) {
        this.measurementid = measurementid;
    }

    public boolean isImported() {
        return measurementid > 0;
    }

    public String getGeneratorName() {
        return generatorName;
    }

    public String getGroupName() {
        // The parent's name is the measurement group; this is null only for a measurement built
        // without a parent.
        return parent == null ? null : parent.toString();
    }

    public StatisticsType getDefaultStatType() {
        // The CURRENT statistic type of this measurement's group.
        return statisticGroup.getType(StatisticsEnum.CURRENT);
    }

    @Override
    public IStatistic getParent() {
        return parent;
    }

    @Override
    public List<StatisitcGroup> getChildren() {
        // A new immutable one-element list on each call.
        return Collections.singletonList(statisticGroup);
    }

    @Override
    public String toString() {
        return name;
    }
}

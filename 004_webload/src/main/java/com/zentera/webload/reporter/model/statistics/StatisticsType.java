/*
 * A leaf of the statistics tree for one statistic kind. Its name in queries and listings is the
 * kind's display name, and it has no children, so Metric reports it as a leaf.
 */
package com.zentera.webload.reporter.model.statistics;

import com.zentera.webload.reporter.enums.StatisticsEnum;
import com.zentera.webload.reporter.model.interfaces.IStatistic;

import java.util.Collections;
import java.util.List;

/**
 * One statistic of a measurement (average, max, ...); a leaf of the statistics tree whose
 * grandparent is the measurement.
 */
public class StatisticsType implements IStatistic {
    private final StatisitcGroup parent;
    private final StatisticsEnum statisticsEnum;

    public StatisticsType(StatisitcGroup parent, StatisticsEnum statisticsEnum) {
        this.parent = parent;
        this.statisticsEnum = statisticsEnum;
    }

    public StatisticsEnum getStatisticsEnum() {
        return statisticsEnum;
    }

    @Override
    public IStatistic getParent() {
        return parent;
    }

    @Override
    public List<IStatistic> getChildren() {
        // An immutable empty list; nothing can be added to it.
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return statisticsEnum.toString();
    }
}

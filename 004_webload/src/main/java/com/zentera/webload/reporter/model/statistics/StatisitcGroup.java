/*
 * The middle level between a measurement and its statistic types. It is built with one
 * StatisticsType for each of the seven per-slot statistics, in a fixed order, and getType looks
 * them up by kind.
 */
package com.zentera.webload.reporter.model.statistics;

import com.zentera.webload.reporter.enums.StatisticsEnum;
import com.zentera.webload.reporter.model.interfaces.IStatistic;

import java.util.ArrayList;
import java.util.List;

/**
 * The statistics kept for a measurement in each time slot; its parent is the measurement.
 */
public class StatisitcGroup implements IStatistic {
    /**
     * PERCENTILE, SUMMARY and TIME have no type here, so getType returns null for them.
     */
    private static final StatisticsEnum[] TYPES = {StatisticsEnum.CURRENT, StatisticsEnum.AVERAGE, StatisticsEnum.MIN,
            StatisticsEnum.MAX, StatisticsEnum.COUNT, StatisticsEnum.SUM, StatisticsEnum.STDEV};

    private final Measurement parent;
    private final String name;
    private final List<StatisticsType> types = new ArrayList<>();

    public StatisitcGroup(Measurement parent, String name) {
        this.parent = parent;
        this.name = name;
        for (StatisticsEnum type : TYPES) {
            types.add(new StatisticsType(this, type));
        }
    }

    /**
     * Linear search over at most seven types; the first type of the requested kind wins.
     */
    StatisticsType getType(StatisticsEnum statisticsEnum) {
        for (StatisticsType type : types) {
            if (type.getStatisticsEnum() == statisticsEnum) {
                return type;
            }
        }
        return null;
    }

    @Override
    public IStatistic getParent() {
        return parent;
    }

    @Override
    public List<StatisticsType> getChildren() {
        // The live list, in TYPES order.
        return types;
    }

    @Override
    public String toString() {
        return name;
    }
}

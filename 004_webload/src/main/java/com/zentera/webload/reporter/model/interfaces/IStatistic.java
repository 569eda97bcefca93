/*
 * Lets the statistics tree be walked in both directions: up through getParent and down through
 * getChildren.
 */
package com.zentera.webload.reporter.model.interfaces;

import java.util.List;

/**
 * A node of a session's statistics tree: generator, measurement group, measurement, statistic group,
 * statistic type. toString() is the node's name in a metric query.
 */
public interface IStatistic {
    /**
     * Null at a root node, which ends an upward walk such as Metric's path.
     */
    IStatistic getParent();

    List<? extends IStatistic> getChildren();
}

/*
 * Builds the items of a metrics find answer from nodes of a session's statistics tree. It turns
 * "has children" into the 0/1 flags the answer uses, and the node's chain of parents into its
 * dotted id. Equality by value over all six fields lets equal items be compared or deduplicated in
 * collections.
 */
package com.zentera.webload.dashboard.model;

import com.zentera.webload.reporter.model.interfaces.IStatistic;

import java.util.Objects;

/**
 * One item of a metrics find answer (the Graphite /metrics/find shape): its text, its full dotted
 * id, and whether it is a leaf or can be expanded.
 */
public class Metric {
    /**
     * leaf, expandable and allowChildren hold 0 or 1 rather than booleans, matching the answer's
     * JSON shape.
     */
    private final int leaf;
    private final String context;
    private final String text;
    private final int expandable;
    private final String id;
    private final int allowChildren;

    public Metric(int leaf, String context, String text, int expandable, String id, int allowChildren) {
        this.leaf = leaf;
        this.context = context;
        this.text = text;
        this.expandable = expandable;
        this.id = id;
        this.allowChildren = allowChildren;
    }

    /** The metric of a statistics tree node found by the query; its id is the node's full path. */
    public Metric(String query, IStatistic statistic) {
        // A node without children becomes leaf 1, expandable 0 and allowChildren 0; any other node
        // gets the reverse. context is always the empty JSON object "{}".
        this(statistic.getChildren().isEmpty() ? 1 : 0, "{}", statistic.toString(),
                statistic.getChildren().isEmpty() ? 0 : 1, path(statistic), statistic.getChildren().isEmpty() ? 0 : 1);
    }

    /**
     * Recurses up to the root, whose parent is null, and joins the names with dots from the root
     * down; for example, Total, then a group named Pages, then Hits gives "Total.Pages.Hits".
     */
    private static String path(IStatistic statistic) {
        return statistic.getParent() == null ? statistic.toString() : path(statistic.getParent()) + "." + statistic;
    }

    public int getLeaf() {
        return leaf;
    }

    public String getContext() {
        return context;
    }

    public String getText() {
        return text;
    }

    public int getExpandable() {
        return expandable;
    }

    public String getId() {
        return id;
    }

    public int getAllowChildren() {
        return allowChildren;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Metric)) {
            return false;
        }
        Metric other = (Metric) o;
        // The int flags are compared first, then the three strings, with null equal only to null.
        return leaf == other.leaf && expandable == other.expandable && allowChildren == other.allowChildren
                && Objects.equals(context, other.context) && Objects.equals(text, other.text) && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(leaf, context, text, expandable, id, allowChildren);
    }
}

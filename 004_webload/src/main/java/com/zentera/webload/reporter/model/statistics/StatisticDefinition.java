/*
 * Builds a session's statistics tree from rows added one by one with addStatistic, creating
 * generator and group folders on first use. It answers dotted-path queries by walking the tree
 * level by level. Generators are the roots, so their parent is null.
 */
package com.zentera.webload.reporter.model.statistics;

import com.zentera.webload.reporter.model.interfaces.IStatistic;
import com.zentera.webload.reporter.services.DatabaseServiceProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The statistics tree of a session: generator (e.g. "Total" or "agenda@LG") . measurement group
 * . measurement . statistic group . statistic type. Queries are dotted paths, where "*" (alone or
 * inside a level) matches any name of that level.
 */
public class StatisticDefinition {
    private final List<Folder> generators = new ArrayList<>();

    public void addStatistic(DatabaseServiceProvider dp, String generatorName, int measurementId, String measurementName,
                             String measurementType, int id) {
        // Reuses the folder with the same name or appends a new one, so rows of one generator and
        // type share folders, kept in first-seen order.
        Folder generator = Folder.child(generators, null, generatorName);
        Folder group = Folder.child(generator.children, generator, measurementType);
        // Always appends, so the same measurement added twice appears twice. measurementId becomes
        // the Measurement's measurementid, and id becomes its id.
        group.children.add(new Measurement(group, generatorName, measurementName, measurementId, id));
    }

    public List<IStatistic> findMStatisticsByQuery(String query) {
        List<IStatistic> found = new ArrayList<>();
        find(generators, query, found);
        return found;
    }

    private static void find(List<? extends IStatistic> nodes, String query, List<IStatistic> found) {
        int dot = query.indexOf('.');
        String level = dot < 0 ? query : query.substring(0, dot);
        // Quotes the level literally and turns each "*" into ".*" by closing and reopening the
        // quote. For example, "Tot*" becomes \QTot\E.*\Q\E and matches "Total", and "*" alone
        // matches any name.
        Pattern glob = Pattern.compile(Pattern.quote(level).replace("*", "\\E.*\\Q"));
        for (IStatistic node : nodes) {
            String name = node.toString();
            // When the rest of the query names the node exactly, the search ends there, even if
            // the name holds dots.
            if (query.equals(name)) {
                found.add(node);
            } else if (query.startsWith(name + ".")) {
                // names may hold dots (e.g. a load generator's host name)
                find(node.getChildren(), query.substring(name.length() + 1), found);
            } else if (glob.matcher(name).matches()) {
                // At the last level the node itself is a result; otherwise its children are
                // searched with the rest of the query.
                if (dot < 0) {
                    found.add(node);
                } else {
                    find(node.getChildren(), query.substring(dot + 1), found);
                }
            }
        }
    }

    /** A generator or a measurement group. */
    private static final class Folder implements IStatistic {
        private final IStatistic parent;
        private final String name;
        private final List<IStatistic> children = new ArrayList<>();

        private Folder(IStatistic parent, String name) {
            this.parent = parent;
            this.name = name;
        }

        @SuppressWarnings("unchecked")
        private static Folder child(List<? extends IStatistic> list, IStatistic parent, String name) {
            for (IStatistic node : list) {
                if (node.toString().equals(name)) {
                    return (Folder) node;
                }
            }
            // The unchecked cast is only there to append: the caller's list holds IStatistic
            // nodes.
            Folder folder = new Folder(parent, name);
            ((List<IStatistic>) list).add(folder);
            return folder;
        }

        @Override
        public IStatistic getParent() {
            return parent;
        }

        @Override
        public List<IStatistic> getChildren() {
            return children;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

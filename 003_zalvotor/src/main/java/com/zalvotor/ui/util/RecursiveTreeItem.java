/*
 * Builds a JavaFX tree that mirrors observable child lists. Each item asks the factory once for
 * its value's children and keeps one child item per child value. It rebuilds its shown children
 * whenever that list or its predicate changes. The predicate is passed down on every rebuild, so
 * filtering works bottom-up and a parent stays visible while any descendant matches.
 */
package com.zalvotor.ui.util;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.util.Callback;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A tree item whose children follow the list the factory gives for its value, recursively. With a
 * predicate set, a child shows when it matches or when one of its descendants does.
 */
public class RecursiveTreeItem<T> extends TreeItem<T> {

    private final Function<T, Node> graphicFactory;
    private final Callback<T, ObservableList<T>> childrenFactory;
    private final ObjectProperty<Predicate<T>> predicate = new SimpleObjectProperty<>();
    /**
     * Keyed by identity, so a value keeps its child item, with its subtree and expanded state,
     * across rebuilds, and equal but distinct values get separate items.
     */
    private final Map<T, RecursiveTreeItem<T>> childItems = new IdentityHashMap<>();
    private final ObservableList<T> source;

    public RecursiveTreeItem(T value, Callback<T, ObservableList<T>> childrenFactory) {
        this(value, item -> null, childrenFactory);
    }

    public RecursiveTreeItem(T value, Function<T, Node> graphicFactory, Callback<T, ObservableList<T>> childrenFactory) {
        super(value, graphicFactory.apply(value));
        this.graphicFactory = graphicFactory;
        this.childrenFactory = childrenFactory;
        this.source = childrenFactory.call(value);
        source.addListener((ListChangeListener<T>) change -> update());
        predicate.addListener((observable, old, newValue) -> update());
        update();
    }

    private void update() {
        List<TreeItem<T>> shown = new ArrayList<>();
        childItems.keySet().retainAll(source);
        for (T child : source) {
            RecursiveTreeItem<T> item = childItems.computeIfAbsent(child,
                    value -> new RecursiveTreeItem<>(value, graphicFactory, childrenFactory));
            // A changed predicate rebuilds the child first, so the check below sees its already
            // filtered children.
            item.predicate.set(predicate.get());
            // For example, with a predicate matching "x1", a folder "a" whose child "x1" matches
            // stays shown through its non-empty children, while a leaf "b" is hidden.
            if (predicate.get() == null || predicate.get().test(child) || !item.getChildren().isEmpty()) {
                shown.add(item);
            }
        }
        getChildren().setAll(shown);
    }

    public ObjectProperty<Predicate<T>> predicateProperty() {
        return predicate;
    }
}

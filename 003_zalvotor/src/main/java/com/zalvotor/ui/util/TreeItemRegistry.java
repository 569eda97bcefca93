/*
 * Keeps a flat map from id to holder for tree nodes below a fixed root item, and maintains each
 * node's observable children list so a view can bind to it. initialize must run before the other
 * methods, since it creates the map and puts the root in it. Items whose parent id is null or
 * unknown hang under the root; those with an unknown parent are flagged and moved under their
 * parent when add later brings that parent in. Registered listeners are called once for each item
 * that addAll or add places.
 */
package com.zalvotor.ui.util;

import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.Treeable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

public class TreeItemRegistry<T extends DTOWithId & Treeable> {

    /**
     * assignToParent calls each listener with the placed holder as the new value and null for both
     * the observable and the old value.
     */
    private final List<ChangeListener<ItemHolder<T>>> changeListeners = new ArrayList<>();
    private T rootItem;
    private ObservableMap<String, ItemHolder<T>> itemMap;

    public void initialize(T rootItem) {
        this.rootItem = rootItem;
        Map<String, ItemHolder<T>> map = new HashMap<>();
        itemMap = FXCollections.observableMap(map);
        itemMap.put(rootItem.getId(), new ItemHolder<>(rootItem));
    }

    public T getRootItem() {
        return rootItem;
    }

    public T get(String id) {
        ItemHolder<T> holder = itemMap.get(id);
        if (holder != null) {
            return holder.getItem();
        }
        return null;
    }

    /**
     * Returns every item except the root; when only the root is present it returns a new empty
     * list.
     */
    public List<T> getAll() {
        if (size() > 1) {
            return itemMap.values().stream().filter(itemHolder -> itemHolder.getItem() != rootItem)
                    .map(ItemHolder::getItem).toList();
        }
        return new ArrayList<>();
    }

    /**
     * A null item stands for the root, so getChildren(null) lists the top-level and orphaned
     * items. A non-null item must already be registered.
     */
    public ObservableList<T> getChildren(T item) {
        if (item == null) {
            return itemMap.get(rootItem.getId()).getChildren();

        } else {
            return itemMap.get(item.getId()).getChildren();
        }
    }

    /**
     * Walks parent ids upward, collecting each ancestor found in the map, and stops at the first
     * parent id that is not there. For a node under A, where A sits under the root, it returns A
     * and the root, as long as the root's own parent id is not in the map.
     */
    public Set<T> getParents(T item) {
        Set<T> parents = new HashSet<>();
        ItemHolder<T> tmp = itemMap.get(item.getParentId());
        while (tmp != null) {
            parents.add(tmp.getItem());
            tmp = itemMap.get(tmp.getItem().getParentId());
        }
        return parents;
    }

    /**
     * Replaces all contents. putIfAbsent keeps the first of any duplicate ids, and parents are
     * linked only after every item is in the map, so a parent listed after its child is still
     * found. Children are appended in the map's iteration order, not in the list's order.
     */
    public void addAll(List<T> items) {
        clear();
        if (items == null) {
            return;
        }
        items.forEach(item -> {
            itemMap.putIfAbsent(item.getId(), new ItemHolder<>(item));
        });
        itemMap.values().forEach(this::assignToParent);
    }

    public void add(T item) {
        if (item == null) {
            return;
        }
        // Only an id that is not yet present gets linked; a duplicate is ignored. Orphans are then
        // checked in case this item is their missing parent.
        if (itemMap.putIfAbsent(item.getId(), new ItemHolder<>(item)) == null) {
            assignToParent(itemMap.get(item.getId()));
            reassignOrphanToParent();
        }
    }

    /**
     * Only known ids are updated. The item is removed from the children list of the parent it now
     * names, or from the root's list, and then appended, so it ends up last in that list.
     */
    public void update(T item) {
        if (itemMap.containsKey(item.getId())) {
            itemMap.get(item.getId()).setItem(item);
            ObservableList<T> list;
            String parentId = item.getParentId();
            if (parentId != null && itemMap.containsKey(parentId)) {
                list = itemMap.get(parentId).getChildren();
            } else {
                list = itemMap.get(rootItem.getId()).getChildren();
            }
            list.removeIf(dtoWithId -> dtoWithId.getId().equals(item.getId()));
            list.add(item);
        }
    }

    /**
     * Removes the node and all its descendants from the map and clears their children lists. It
     * then drops the node from its parent's children list, or from the root's list when the parent
     * is unknown.
     */
    public void delete(String id) {
        ItemHolder<T> itemHolder = itemMap.get(id);
        if (itemHolder != null) {
            List<ItemHolder<T>> holderList = new ArrayList<>();
            collectChildItemHolder(itemHolder, holderList);
            holderList.forEach(holder -> {
                holder.getChildren().clear();
                itemMap.remove(holder.getItem().getId());
            });
            String parentId = itemHolder.getItem().getParentId();
            if (parentId != null && itemMap.containsKey(parentId)) {
                itemMap.get(parentId).getChildren().removeIf(t -> t.getId().equals(id));
            } else {
                itemMap.get(rootItem.getId()).getChildren().removeIf(t -> t.getId().equals(id));
            }
            itemMap.remove(id);
        }
    }

    private void collectChildItemHolder(ItemHolder<T> holder, List<ItemHolder<T>> list) {
        if (holder != null) {
            list.add(holder);
            holder.getChildren().forEach(t -> collectChildItemHolder(itemMap.get(t.getId()), list));
        }
    }

    /**
     * Leaves the root as the only entry, with no children.
     */
    public void clear() {
        itemMap.get(rootItem.getId()).getChildren().clear();
        itemMap.keySet().removeIf(id -> !id.equals(rootItem.getId()));
    }

    public int size() {
        return itemMap != null ? itemMap.size() : 0;
    }

    /**
     * Returns the highest updatedAt over all entries, the root included; for values 5 and 9 it
     * returns 9, and 0 when the map is empty.
     */
    public long getQueryTimestamp() {
        ItemHolder<T> holder = itemMap.values().stream()
                .max(Comparator.comparingLong(o -> o.item.getUpdatedAt())).orElse(null);
        return holder != null ? holder.item.getUpdatedAt() : 0;
    }

    public void addListener(ChangeListener<ItemHolder<T>> changeListener) {
        changeListeners.add(changeListener);
    }

    /**
     * The root is never linked to itself. A null parent id gives a top-level item that stays
     * marked as found; a parent id that is not in the map gives an orphan, flagged so
     * reassignOrphanToParent can move it later.
     */
    private void assignToParent(ItemHolder<T> itemHolder) {
        if (itemHolder.getItem().getId().equals(rootItem.getId())) return;
        String parentId = itemHolder.getItem().getParentId();
        if (parentId != null && itemMap.containsKey(parentId)) {
            itemMap.get(parentId).getChildren().add(itemHolder.getItem());
        } else {
            if (parentId != null) {
                itemHolder.setParentFound(false);
            }
            itemMap.get(rootItem.getId()).getChildren().add(itemHolder.getItem());
        }
        changeListeners.forEach(changeListener -> changeListener.changed(null, null, itemHolder));
    }

    /**
     * Moves each flagged orphan whose parent is now in the map from the root's children to that
     * parent's children and clears its flag; listeners are not called for these moves.
     */
    private void reassignOrphanToParent() {
        itemMap.values().forEach(itemHolder -> {
            if (!itemHolder.isParentFound() && itemMap.containsKey(itemHolder.getItem().getParentId())) {
                itemMap.get(itemHolder.getItem().getParentId()).getChildren().add(itemHolder.getItem());
                itemMap.get(rootItem.getId()).getChildren().removeIf(item -> item.getId().equals(itemHolder.getItem().getId()));
                itemHolder.setParentFound(true);
            }
        });
    }

    /**
     * Pairs an item with an observable list of its child items. parentFound starts true and is
     * false only while the item waits under the root for its parent to arrive.
     */
    public static class ItemHolder<T extends DTOWithId> {
        private T item;
        private boolean parentFound = true;
        private final ObservableList<T> children = FXCollections.observableArrayList();

        public ItemHolder(T item) {
            this.item = item;
        }

        public T getItem() {
            return item;
        }

        public void setItem(T item) {
            this.item = item;
        }

        public boolean isParentFound() {
            return parentFound;
        }

        public void setParentFound(boolean parentFound) {
            this.parentFound = parentFound;
        }

        public ObservableList<T> getChildren() {
            return children;
        }
    }
}

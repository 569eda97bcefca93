/*
 * Holds the UI's shared observable state: a processing flag, the workspace list, the list of
 * workspace types, and a map of WorkspaceItem entries keyed by workspace name. A listener
 * registered in initialize keeps that map in step with additions, replacements and removals in the
 * workspace list. initialize must run before getWorkspaceItemMap is used, because the map is
 * created there and is null until then. initialize also fills the type list with every
 * WorkspaceType value.
 */
package com.zalvotor.core.module.ui;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.module.AbstractModule;
import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.ui.util.WorkspaceItem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

public class UIModule extends AbstractModule {
    private static final String TAG = UIModule.class.getSimpleName();

    private UUID uiActor;

    private final BooleanProperty processing = new SimpleBooleanProperty(false);
    private final ObservableList<Workspace> workspaceList = FXCollections.observableArrayList();
    private final ObservableList<Workspace.WorkspaceType> workspaceTypeList = FXCollections.observableArrayList();
    private ObservableMap<String, WorkspaceItem> workspaceItemMap;

    public UIModule(ApplicationContext context) {
        super(context);
    }

    @Override
    public void initialize() {
        workspaceTypeList.addAll(Workspace.WorkspaceType.values());

        Map<String, WorkspaceItem> itemMap = new ConcurrentHashMap<>();
        // The observable wrapper writes through to the ConcurrentHashMap, which rejects null keys
        // and values, so putting a workspace with a null name throws.
        workspaceItemMap = FXCollections.observableMap(itemMap);
        workspaceList.addListener((ListChangeListener<Object>) change -> {
            while (change.next()) {
                if (change.wasAdded()) {
                    // A replacement, such as set(index, w), reports both removed and added items,
                    // so the old names are dropped before the new items are put.
                    if (change.wasReplaced()) {
                        change.getRemoved().forEach(workspace -> workspaceItemMap.remove(((Workspace) workspace).getName()));
                    }
                    change.getAddedSubList().forEach(workspace -> {
                        Workspace w = (Workspace) workspace;
                        WorkspaceItem item = WorkspaceItem.fromWorkspace(w);
                        // An item whose deliverable type id is null is logged and left out of the
                        // map.
                        if (item.getDeliverableTypeId() == null) {
                            Log.w(TAG, "Parent group for workspace not fount: " + w.getParentMenuId());
                            return;
                        }
                        workspaceItemMap.put(w.getName(), item);
                    });
                } else if (change.wasRemoved()) {
                    change.getRemoved().forEach(workspace -> {
                        Workspace w = (Workspace) workspace;
                        // By the item's name, which a rename in the builder has already changed
                        // while the entry is still under the old name.
                        workspaceItemMap.values().removeIf(item -> item.getName().equals(w.getName()));
                    });
                }
            }
        });
    }

    @Override
    public UUID getActor() {
        return uiActor;
    }

    public BooleanProperty processingProperty() {
        return processing;
    }

    public Workspace getWorkspace(String id) {
        // Linear search that returns the first workspace whose id equals the given one, or null
        // when none matches.
        return workspaceList.stream().filter(workspace -> workspace.getId().equals(id)).findFirst().orElse(null);
    }

    public ObservableList<Workspace> getWorkspaceList() {
        return workspaceList;
    }

    public ObservableMap<String, WorkspaceItem> getWorkspaceItemMap() {
        return workspaceItemMap;
    }

    public ObservableList<Workspace.WorkspaceType> getWorkspaceTypeList() {
        return workspaceTypeList;
    }
}

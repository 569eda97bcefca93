/*
 * View model contract that adds the flat observable list DTOListView edits.
 */
package com.zalvotor.ui.view;

import com.zalvotor.model.dto.DTOWithId;

import javafx.collections.ObservableList;

public interface DTOListVM<T extends DTOWithId> extends DTOViewModel<T> {

    ObservableList<T> getDataList();
}

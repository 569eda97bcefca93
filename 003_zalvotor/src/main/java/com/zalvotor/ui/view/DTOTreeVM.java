/*
 * View model contract for DTOs shown as a tree, kept in a TreeItemRegistry.
 */
package com.zalvotor.ui.view;

import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.ui.util.TreeItemRegistry;

public interface DTOTreeVM<T extends DTOWithId & Treeable> extends DTOViewModel<T> {

    TreeItemRegistry<T> getDataRegistry();
}

/*
 * Shows the filterable members as a multi-select tree under a synthetic root member that the tree
 * itself keeps hidden. The root item is built lazily on the first getRootItem() call, with the
 * shared icon factory and getMemberList as its child function. Only the root's id yields the view
 * model's members, so all members sit on one flat level below it.
 */
package com.zalvotor.ui.view.org.filter;

import com.zalvotor.model.dto.org.Member;
import com.zalvotor.ui.util.RecursiveTreeItem;

import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.JavaView;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.SelectionMode;

public class MemberFilterView extends TreeFilterView<Member> implements JavaView<MemberFilterVM> {
    @InjectViewModel
    private MemberFilterVM viewModel;
    private RecursiveTreeItem<Member> rootItem;

    @Override
    public void initialize() {
        super.initialize();
        // Must follow super.initialize(), since getTreeView() returns null until that call creates
        // the tree.
        getTreeView().getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    protected RecursiveTreeItem<Member> getRootItem() {
        if (rootItem == null) {
                // synthetic root holding all filterable members as children
                Member root = new Member();
                root.setId("#-3:-3");
                root.setFirstName("Participant");
                root.setLastName("list");
                rootItem = new RecursiveTreeItem<>(root, this::createTreeItemIcon, this::getMemberList);
        }
        return rootItem;
    }

    private ObservableList<Member> getMemberList(Member member) {
        // Any member other than the root gets a fresh empty list, so no member ever has children.
        return "#-3:-3".equals(member.getId()) ? viewModel.getMemberList()
                : FXCollections.observableArrayList();
    }

}

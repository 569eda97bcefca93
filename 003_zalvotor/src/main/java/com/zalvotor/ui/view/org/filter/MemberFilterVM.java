/*
 * Exposes the filterable member list from org() so the member filter tree can use it as its only
 * set of entries.
 */
package com.zalvotor.ui.view.org.filter;

import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.model.dto.org.Member;

import de.saxsys.mvvmfx.ViewModel;

import javafx.collections.ObservableList;

public class MemberFilterVM implements ViewModel, ModuleApi {

    public ObservableList<Member> getMemberList() {
        return org().getFilterableMemberList();
    }
}

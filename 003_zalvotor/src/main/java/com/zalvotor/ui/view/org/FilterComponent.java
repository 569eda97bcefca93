/*
 * Lists the filter panels a workspace can add to the deliverable screen. Each pairs a numeric id
 * with the DTO type it filters, its Java view class and its view model class. A static map from id
 * to constant lets reverse turn a stored id back into a constant.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.ui.view.org.filter.MemberFilterVM;
import com.zalvotor.ui.view.org.filter.MemberFilterView;
import com.zalvotor.ui.view.org.filter.StatusTypeFilterVM;
import com.zalvotor.ui.view.org.filter.StatusTypeFilterView;

import de.saxsys.mvvmfx.JavaView;
import de.saxsys.mvvmfx.ViewModel;

import java.io.InvalidObjectException;
import java.util.HashMap;

public enum FilterComponent {

    PARTICIPANT_FILTER(300, DTOType.MEMBER,
            MemberFilterView.class,
            MemberFilterVM.class),
    STATUS_TYPE_FILTER(301, DTOType.STATUS_TYPE,
            StatusTypeFilterView.class,
            StatusTypeFilterVM.class);

    /**
     * Filled in the static block, which runs after all constants exist, so every constant is
     * present before reverse can be called.
     */
    private static final HashMap<Integer, FilterComponent> lookup = new HashMap<>();

    static {
        for (FilterComponent type : FilterComponent.values()) {
            lookup.put(type.getId(), type);
        }
    }

    private final int id;
    private final DTOType dtoType;
    private final Class<? extends JavaView<? extends ViewModel>> viewClass;
    private final Class<? extends ViewModel> vmClass;

    FilterComponent(int id, DTOType dtoType,
                    Class<? extends JavaView<? extends ViewModel>> viewClass,
                    Class<? extends ViewModel> vmClass) {

        this.id = id;
        this.dtoType = dtoType;
        this.viewClass = viewClass;
        this.vmClass = vmClass;
    }

    /**
     * Looks the id up in the map. reverse(301) gives STATUS_TYPE_FILTER, and an id with no
     * constant throws InvalidObjectException with the id as its message.
     */
    public static FilterComponent reverse(Integer type) throws InvalidObjectException {
        if (lookup.containsKey(type)) {
            return lookup.get(type);
        }
        throw new InvalidObjectException(type.toString());
    }

    public Integer getId() {
        return id;
    }

    public DTOType getDtoType() {
        return dtoType;
    }

    public Class<? extends JavaView<? extends ViewModel>> getViewClass() {
        return viewClass;
    }

    public Class<? extends ViewModel> getVmClass() {
        return vmClass;
    }

}

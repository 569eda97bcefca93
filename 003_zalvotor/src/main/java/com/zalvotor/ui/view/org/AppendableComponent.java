/*
 * Maps each numeric component id to the appendable type, DTO type, FXML view class and view-model
 * class that belong together, and resolves an id back to its constant. The static lookup table is
 * filled from values() once the constants exist, and reverse reads only that table. Four POS
 * constants carry only an id, so every getter except getId returns null for them, and callers must
 * check before using the classes.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable.Type;
import com.zalvotor.ui.view.org.appendable.AttributeVM;
import com.zalvotor.ui.view.org.appendable.AttributeView;
import com.zalvotor.ui.view.org.appendable.ColorVM;
import com.zalvotor.ui.view.org.appendable.ColorView;
import com.zalvotor.ui.view.org.appendable.CommentVM;
import com.zalvotor.ui.view.org.appendable.CommentView;
import com.zalvotor.ui.view.org.appendable.ComponentVM;
import com.zalvotor.ui.view.org.appendable.ComponentView;
import com.zalvotor.ui.view.org.appendable.CostVM;
import com.zalvotor.ui.view.org.appendable.CostView;
import com.zalvotor.ui.view.org.appendable.DeliveryInfoVM;
import com.zalvotor.ui.view.org.appendable.DeliveryInfoView;
import com.zalvotor.ui.view.org.appendable.DescriptionVM;
import com.zalvotor.ui.view.org.appendable.DescriptionView;
import com.zalvotor.ui.view.org.appendable.DimensionVM;
import com.zalvotor.ui.view.org.appendable.DimensionView;
import com.zalvotor.ui.view.org.appendable.InstanceVM;
import com.zalvotor.ui.view.org.appendable.InstanceView;
import com.zalvotor.ui.view.org.appendable.InventoryVM;
import com.zalvotor.ui.view.org.appendable.InventoryView;
import com.zalvotor.ui.view.org.appendable.PackageVM;
import com.zalvotor.ui.view.org.appendable.PackageView;
import com.zalvotor.ui.view.org.appendable.PictureVM;
import com.zalvotor.ui.view.org.appendable.PictureView;
import com.zalvotor.ui.view.org.appendable.PriceVM;
import com.zalvotor.ui.view.org.appendable.PriceView;
import com.zalvotor.ui.view.org.appendable.PublisherVM;
import com.zalvotor.ui.view.org.appendable.PublisherView;
import com.zalvotor.ui.view.org.appendable.SizeVM;
import com.zalvotor.ui.view.org.appendable.SizeView;
import com.zalvotor.ui.view.org.appendable.StatusReportVM;
import com.zalvotor.ui.view.org.appendable.StatusReportView;
import com.zalvotor.ui.view.org.appendable.TaxVM;
import com.zalvotor.ui.view.org.appendable.TaxView;
import com.zalvotor.ui.view.org.appendable.WarehouseInVM;
import com.zalvotor.ui.view.org.appendable.WarehouseInView;
import com.zalvotor.ui.view.org.appendable.WarehouseOutVM;
import com.zalvotor.ui.view.org.appendable.WarehouseOutView;
import com.zalvotor.ui.view.org.appendable.WeightVM;
import com.zalvotor.ui.view.org.appendable.WeightView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.ViewModel;

import java.io.InvalidObjectException;
import java.util.HashMap;

/**
 * Ids rise in declaration order but leave gaps, so they cannot serve as indexes. Each id must stay
 * unique, because the lookup map keeps only the last constant put under a repeated key.
 */
public enum AppendableComponent {
    ATTRIBUTE(101, Type.ATTRIBUTE, DTOType.ATTRIBUTE, AttributeView.class, AttributeVM.class),
    INSTANCE(110, Type.INSTANCE, DTOType.INSTANCE, InstanceView.class, InstanceVM.class),
    COLOR(123, Type.COLOR, DTOType.COLOR, ColorView.class, ColorVM.class),
    COMMENT(124, Type.COMMENT, DTOType.COMMENT, CommentView.class, CommentVM.class),
    COMPONENT(125, Type.COMPONENT, DTOType.COMPONENT, ComponentView.class, ComponentVM.class),
    COST(126, Type.COST, DTOType.COST, CostView.class, CostVM.class),
    DELIVERY_INFO(131, Type.DELIVERY_INFO, DTOType.DELIVERY_INFO, DeliveryInfoView.class, DeliveryInfoVM.class),
    DESCRIPTION(132, Type.DESCRIPTION, DTOType.DESCRIPTION, DescriptionView.class, DescriptionVM.class),
    DIMENSION(135, Type.DIMENSION, DTOType.DIMENSION, DimensionView.class, DimensionVM.class),
    /**
     * These four entries reserve ids with no type, DTO type, view or view model. reverse still
     * returns them, so a caller that instantiates getViewClass or getVmClass must handle null.
     */
    POS_ITEM_ATTRIBUTE(145, null, null, null, null),
    POS_ITEM_DETAIL(150, null, null, null, null),
    POS_THERMAL_PRINTER(155, null, null, null, null),
    POS_DELIVERY_NOTE_PRINTER(156, null, null, null, null),
    PICTURE(158, Type.PICTURE, DTOType.PICTURE, PictureView.class, PictureVM.class),
    PACKAGING(159, Type.PACKAGING, DTOType.PACKAGING, PackageView.class, PackageVM.class),
    PRICE(160, Type.PRICE, DTOType.PRICE, PriceView.class, PriceVM.class),
    PUBLISHER(163, Type.PUBLISHER, DTOType.PUBLISHER, PublisherView.class, PublisherVM.class),
    SIZE(170, Type.SIZE, DTOType.SIZE, SizeView.class, SizeVM.class),
    STATUS_REPORT(175, Type.STATUS_REPORT, DTOType.STATUS_REPORT, StatusReportView.class, StatusReportVM.class),
    TAX(190, Type.TAX, DTOType.TAX, TaxView.class, TaxVM.class),
    INVENTORY(229, Type.INVENTORY, DTOType.INVENTORY, InventoryView.class, InventoryVM.class),
    WAREHOUSE_IN(230, Type.WAREHOUSE_IN, DTOType.WAREHOUSE_IN, WarehouseInView.class, WarehouseInVM.class),
    WAREHOUSE_OUT(231, Type.WAREHOUSE_OUT, DTOType.WAREHOUSE_OUT, WarehouseOutView.class, WarehouseOutVM.class),
    WEIGHT(250, Type.WEIGHT, DTOType.WEIGHT, WeightView.class, WeightVM.class);

    /**
     * Keyed by the boxed id and built in the static block, because an enum constructor may not
     * touch the enum's static fields, which are not yet set while the constants are being built.
     */
    private static final HashMap<Integer, AppendableComponent> lookup;

    static {
        lookup = new HashMap<>();
        for (final AppendableComponent type : AppendableComponent.values()) {
            lookup.put(type.getId(), type);
        }
    }

    private final int id;
    private final Type appendableType;
    private final DTOType dtoType;
    /**
     * Paired with vmClass only by position in each constant. The view's generic bound does not
     * force its view model to be vmClass, so the two must be kept matching by hand.
     */
    private final Class<? extends FxmlView<? extends ViewModel>> viewClass;
    private final Class<? extends ViewModel> vmClass;

    AppendableComponent(final int id, final Type type, final DTOType dtoType, final Class<? extends FxmlView<? extends ViewModel>> viewClass, final Class<? extends ViewModel> vmClass) {
        this.id = id;
        this.appendableType = type;
        this.dtoType = dtoType;
        this.viewClass = viewClass;
        this.vmClass = vmClass;
    }

    /**
     * Looks the id up in the table: 160 returns PRICE and 145 returns POS_ITEM_ATTRIBUTE. An
     * unlisted id such as 200 throws InvalidObjectException carrying the id's text. A null
     * argument is not a key, so the else branch calls toString on null and throws
     * NullPointerException instead.
     */
    public static AppendableComponent reverse(final Integer type) throws InvalidObjectException {
        if (lookup.containsKey(type)) {
            return lookup.get(type);
        } else {
            throw new InvalidObjectException(type.toString());
        }
    }

    /**
     * Boxes the int so it can serve directly as the lookup key; Integer keys compare by value, so
     * any equal Integer finds the constant.
     */
    public Integer getId() {
        return id;
    }

    public Type getAppendableType() {
        return appendableType;
    }

    public DTOType getDtoType() {
        return dtoType;
    }

    public Class<? extends FxmlView<? extends ViewModel>> getViewClass() {
        return viewClass;
    }

    public Class<? extends ViewModel> getVmClass() {
        return vmClass;
    }
}

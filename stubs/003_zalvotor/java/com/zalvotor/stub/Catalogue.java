package com.zalvotor.stub;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.MemberAction;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.appendable.Comment;
import com.zalvotor.model.dto.org.appendable.Cost;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Part of the stand-in for the product's services (see ServiceStandIn): the area of the
 * organisation service that holds the workspaces, the deliverables and bundles with their
 * appendable parts (price, cost, tax, inventory, goods in and out, ...) and the warehouses.
 * <ul>
 * <li>A GET anchored at a bundle (a GetRequest whose rid is of type BUNDLE) answers the parts of
 * the asked type that belong to that bundle; one anchored at a goods in (WAREHOUSE_IN) answers the
 * costs added to it.</li>
 * <li>An inventory is answered with the sums of the quantities of the goods in and out booked on
 * it, of the goods out those that reduce it (not returns, nor components unless they say so).</li>
 * <li>A comment is stored with the member who writes it, that of the membership the request
 * names.</li>
 * </ul>
 * Everything else is stored and answered as given.
 */
public class Catalogue implements Area {

    private final Organisations store;

    public Catalogue(Organisations store) {
        this.store = store;
    }

    @Override
    public List<List<AbstractDTO>> answer(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) {
        if (signal.getEvent() == SignalingType.Event.CREATE && request.get(DTOType.COMMENT) instanceof Comment comment
                && (comment.getMemberId() == null || comment.getMemberId().isEmpty())
                && request.get(DTOType.MEMBER_ACTION) instanceof MemberAction action
                && store.find(DTOType.MEMBERSHIP, action.getMembershipId()) instanceof Membership membership) {
            comment.setMemberId(membership.getMemberId());
            return null;
        }
        if (signal.getEvent() != SignalingType.Event.GET || !(request.get(DTOType.GET_REQUEST) instanceof GetRequest get)
                || get.getRid() == null) {
            return null;
        }
        Predicate<DTOWithId> anchored = null;
        if (get.getRidType() == DTOType.BUNDLE && Appendable.class.isAssignableFrom(signal.getTarget().getDTOClass())) {
            anchored = record -> record instanceof Appendable part && get.getRid().equals(part.getBundleId());
        } else if (get.getRidType() == DTOType.WAREHOUSE_IN && signal.getTarget() == DTOType.COST) {
            anchored = record -> record instanceof Cost cost && get.getRid().equals(cost.getWhiId());
        }
        if (anchored == null) {
            return null;
        }
        List<List<AbstractDTO>> replies = new ArrayList<>();
        store.visible(userId, signal.getTarget(), request).filter(anchored)
                .filter(record -> record.getUpdatedAt() > get.getTimestamp())
                .sorted(Comparator.comparingLong(DTOWithId::getUpdatedAt)).limit(get.getLimit())
                .forEach(record -> replies.add(List.of(signal, withSums(record), Records.info(ResponseMessage.STREAM_PART))));
        replies.add(List.of(signal, Records.info(ResponseMessage.END_OF_STREAM)));
        return replies;
    }

    /**
     * An inventory with the quantities booked in and out of it so far.
     */
    private DTOWithId withSums(DTOWithId record) {
        if (record instanceof Inventory inventory) {
            inventory.setWhiSum(store.list(DTOType.WAREHOUSE_IN).stream().map(WarehouseIn.class::cast)
                    .filter(in -> inventory.getId().equals(in.getInventoryId()))
                    .mapToDouble(in -> in.getMeasurementUnitValue() == null ? 0 : in.getMeasurementUnitValue()).sum());
            inventory.setWhoSum(store.list(DTOType.WAREHOUSE_OUT).stream().map(WarehouseOut.class::cast)
                    .filter(out -> inventory.getId().equals(out.getInventoryId()) && out.reducesInventory())
                    .mapToDouble(out -> out.getMeasurementUnitValue() == null ? 0 : out.getMeasurementUnitValue()).sum());
        }
        return record;
    }
}

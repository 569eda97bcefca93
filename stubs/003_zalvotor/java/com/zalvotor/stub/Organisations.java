/*
 * Narrows the records that Areas shows: Organization records and OrganizationObject records pass
 * only when their organisation id is among the requester's organisations, and all other records
 * pass unchanged.
 */
package com.zalvotor.stub;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.MemberAction;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.OrganizationObject;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Part of the stand-in for the product's services (see ServiceStandIn): the organisation service,
 * made of areas. A user sees the organisations he is a member of and their records; a request
 * that names his membership (MemberAction) sees only that membership's organisation.
 */
public class Organisations extends Areas {

    @Override
    protected Stream<DTOWithId> visible(long userId, DTOType type, Map<DTOType, AbstractDTO> request) {
        Set<Long> organisations = organisationsIn(userId, request);
        return super.visible(userId, type, request).filter(record -> record instanceof Organization organisation
                ? organisations.contains(organisation.getOrganizationId())
                : !(record instanceof OrganizationObject object) || organisations.contains(object.getOrganizationId()));
    }

    /**
     * The organisations a request acts in: that of the membership it names, else all that the user
     * is a member of.
     */
    public synchronized Set<Long> organisationsIn(long userId, Map<DTOType, AbstractDTO> request) {
        if (request.get(DTOType.MEMBER_ACTION) instanceof MemberAction action
                && find(DTOType.MEMBERSHIP, action.getMembershipId()) instanceof OrganizationObject membership) {
            return Set.of(membership.getOrganizationId());
        }
        return list(DTOType.MEMBER).stream().map(Member.class::cast)
                .filter(member -> member.getUserId() != null && member.getUserId() == userId)
                .map(Member::getOrganizationId).collect(Collectors.toSet());
    }
}

/*
 * Handles only CREATE; any other event returns null. Creating an organisation needs an id from
 * Identity.organisationId and a Member. It then stores the organisation, member, team, role (in
 * the parameter records) and membership in that order, because the membership takes the ids of the
 * records stored before it. Address and contact ids are kept here per organisation. along then
 * attaches them to each Organization, together with the settings and permissions that have the
 * latest updatedAt.
 */
package com.zalvotor.stub;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.MemberAction;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Part of the stand-in for the product's services (see ServiceStandIn): the area of the
 * organisation service that holds the organisations themselves, their details and their people.
 * <ul>
 * <li>Creating an organisation takes the organisation id that the identity service gave its name
 * for the same user (OrgIdentity) and stores it with its creator as the first member, in a team of
 * the organisation's name, with a role that opens every menu group (kept in the parameter
 * service, where roles live); the address and contact sent with it become the organisation's.</li>
 * <li>An address or contact created within an organisation (MemberAction) becomes its own.</li>
 * <li>A GET answers each organisation with its address, contact, settings and permissions.</li>
 * </ul>
 * Members, teams, memberships, settings, exchange rates and transaction categories are stored and
 * answered as given.
 */
public class People implements Area {

    private final Organisations store;
    private final Identity identity;
    private final Records parameters;
    /** The ids of each organisation's address and contact, by organisation id. */
    private final Map<Long, String> addresses = new HashMap<>();
    private final Map<Long, String> contacts = new HashMap<>();

    public People(Organisations store, Identity identity, Records parameters) {
        this.store = store;
        this.identity = identity;
        this.parameters = parameters;
    }

    @Override
    public List<List<AbstractDTO>> answer(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) {
        if (signal.getEvent() != SignalingType.Event.CREATE) {
            return null;
        }
        if (signal.getTarget() == DTOType.ORGANIZATION) {
            return create(userId, signal, request);
        }
        if ((signal.getTarget() == DTOType.ADDRESS || signal.getTarget() == DTOType.CONTACT)
                && request.get(DTOType.MEMBER_ACTION) instanceof MemberAction
                && request.get(signal.getTarget()) instanceof DTOWithId detail) {
            store.create(userId, detail);
            store.organisationsIn(userId, request).forEach(organisation -> own(organisation, detail));
            return Records.done(signal, detail);
        }
        return null;
    }

    private List<List<AbstractDTO>> create(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) {
        Long id = request.get(DTOType.ORGANIZATION) instanceof Organization organisation
                ? identity.organisationId(userId, organisation.getName()) : null;
        if (id == null || !(request.get(DTOType.MEMBER) instanceof Member member)) {
            return Records.refuse(signal);
        }
        Organization organisation = (Organization) request.get(DTOType.ORGANIZATION);
        organisation.setOrganizationId(id);
        store.create(userId, organisation);

        member.setOrganizationId(id);
        store.create(userId, member);
        Team team = new Team();
        team.setOrganizationId(id);
        team.setName(organisation.getName());
        store.create(userId, team);
        Role role = new Role();
        role.setName(organisation.getName());
        Arrays.stream(DTOType.values()).filter(type -> type.name().startsWith("MENU_GROUP_"))
                .forEach(type -> role.allowMenu().add(type.getType()));
        parameters.create(userId, role);
        Membership membership = new Membership();
        membership.setOrganizationId(id);
        membership.setMemberId(member.getId());
        membership.setTeamId(team.getId());
        membership.setRoleId(role.getId());
        store.create(userId, membership);

        List<AbstractDTO> reply = new ArrayList<>(List.of(signal, organisation, member, membership, team, role));
        Stream.of(DTOType.ADDRESS, DTOType.CONTACT).map(request::get).filter(DTOWithId.class::isInstance)
                .forEach(detail -> reply.add(own(id, store.create(userId, (DTOWithId) detail))));
        reply.add(Records.info(ResponseMessage.DONE));
        return List.of(reply);
    }

    /**
     * Makes a stored address or contact the organisation's own.
     */
    private DTOWithId own(long organisation, DTOWithId detail) {
        (detail.getType() == DTOType.ADDRESS ? addresses : contacts).put(organisation, detail.getId());
        return detail;
    }

    @Override
    public List<AbstractDTO> along(DTOWithId record) {
        if (!(record instanceof Organization organisation)) {
            return List.of();
        }
        long id = organisation.getOrganizationId();
        return Stream.of(store.find(DTOType.ADDRESS, addresses.get(id)), store.find(DTOType.CONTACT, contacts.get(id)),
                        latest(DTOType.SETTINGS, id), latest(DTOType.PERMISSIONS, id))
                .filter(Objects::nonNull).map(AbstractDTO.class::cast).toList();
    }

    private DTOWithId latest(DTOType type, long organisation) {
        return store.list(type).stream()
                .filter(record -> ((OrganizationObject) record).getOrganizationId() == organisation)
                .max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null);
    }
}

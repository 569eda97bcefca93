/*
 * Round-trips data objects through their wire form. Each test serializes several objects into one
 * buffer, parses it back with DTOFactory.getDTOs into a map keyed by type, and compares each
 * result with its source by serializing both again. The tests cover signaling, identity,
 * parameter, organization and container objects, plus skipping an entry of unknown type by its
 * length.
 */
package com.zalvotor.model.dto;

import com.zalvotor.model.dto.idm.AuthData;
import com.zalvotor.model.dto.idm.User;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.util.ByteBuffer;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DTOFactoryTest {

    /**
     * Writes the objects back to back into one buffer that starts at 64 bytes and grows as needed,
     * then trims it to the written length.
     */
    private static byte[] bytes(AbstractDTO... dtos) throws Exception {
        ByteBuffer buffer = new ByteBuffer(64);
        for (AbstractDTO dto : dtos) {
            dto.serialize(buffer);
        }
        return Arrays.copyOf(buffer.getBuffer(), buffer.getPosition());
    }

    /** Parses the message and checks that every DTO in it reads back to the same bytes. */
    private static Map<DTOType, AbstractDTO> roundTrip(AbstractDTO... dtos) throws Exception {
        // The result is keyed by type, so the objects in one call have distinct types and the size
        // check shows that none was lost.
        Map<DTOType, AbstractDTO> map = DTOFactory.getDTOs(new ByteBuffer(bytes(dtos)));
        assertEquals(dtos.length, map.size());
        for (AbstractDTO dto : dtos) {
            // Comparing bytes covers every serialized field without relying on equals, and the
            // type name labels a failure.
            assertArrayEquals(bytes(dto), bytes(map.get(dto.getType())), dto.getType().name());
        }
        return map;
    }

    /**
     * Fills the common id, time and author fields so that each round trip also covers them.
     */
    private static <T extends DTOWithId> T stamped(T dto) {
        dto.setId("#302:7");
        dto.setCreatedAt(1_700_000_000_000L);
        dto.setUpdatedAt(1_700_000_000_500L);
        dto.setCreatedBy(10001);
        return dto;
    }

    @Test
    void signalingFrameOfARequest() throws Exception {
        Map<DTOType, AbstractDTO> map = roundTrip(
                new SignalingType(SignalingType.Event.GET, SignalingType.Tag.PARAMETER, DTOType.CURRENCY),
                new GetRequest(5L, 180, null, DTOType.CURRENCY),
                new ResponseInfo(ResponseInfo.Status.OK, ResponseMessage.END_OF_STREAM.getId()),
                new RequestID(19));
        assertEquals(DTOType.CURRENCY, ((SignalingType) map.get(DTOType.SIGNALING_TYPE)).getTarget());
        assertEquals(19, ((RequestID) map.get(DTOType.REQUEST_ID)).getRequestId());
        // The length field counts only the bytes after it.
        byte[] requestId = bytes(new RequestID(19));
        // Each entry starts with a 2-byte type and a 2-byte length, so the length read at offset 2
        // is the total minus 4.
        assertEquals(requestId.length - 4, new ByteBuffer(requestId).get16bits(2));
    }

    @Test
    void identityFamily() throws Exception {
        AuthData auth = new AuthData();
        auth.setUserId(10001);
        auth.setContactInfo("ali@example.org");
        auth.setFirstName("Ali");
        auth.setLastName("Valiyev");
        auth.setTmpCode("123456");
        auth.setState(AuthData.State.CODE_VALIDATION);
        User user = stamped(new User());
        user.setUserId(10001L);
        user.setContactInfo("ali@example.org");
        Map<DTOType, AbstractDTO> map = roundTrip(auth, user);
        assertEquals(AuthData.State.CODE_VALIDATION, ((AuthData) map.get(DTOType.AUTH_DATA)).getState());
        assertEquals(10001L, ((User) map.get(DTOType.USER)).getUserId());
        // A field that was never set reads back as null.
        assertNull(((AuthData) map.get(DTOType.AUTH_DATA)).getToken());
    }

    @Test
    void parameterFamily() throws Exception {
        Currency currency = stamped(new Currency());
        currency.setCurrencyCode("sum");
        currency.setCurrencyISOCode("UZS");
        Role role = stamped(new Role());
        role.setName("cashier");
        // Permissions are held as type numbers, not as DTOType constants.
        role.allowCreate().add(DTOType.SALES_ORDER.getType());
        role.allowGet().add(DTOType.BUNDLE.getType());
        MeasurementUnit unit = stamped(new MeasurementUnit());
        unit.setName("kg");
        unit.setUnitType(MeasurementUnit.UnitType.MASS);
        DeliverableType type = stamped(new DeliverableType());
        type.setName("goods");
        Map<DTOType, AbstractDTO> map = roundTrip(currency, role, unit, type);
        Role parsed = (Role) map.get(DTOType.ROLE);
        assertEquals("cashier", parsed.getName());
        assertTrue(parsed.allowCreate().contains(DTOType.SALES_ORDER.getType()));
        // The update time set by stamped survives parsing.
        assertEquals(1_700_000_000_500L, parsed.getUpdatedAt());
        // Unset sort order and flag go out as 0 and false.
        assertEquals(0, ((DeliverableType) map.get(DTOType.DELIVERABLE_TYPE)).getSortOrder());
        assertFalse(((DeliverableType) map.get(DTOType.DELIVERABLE_TYPE)).isAutoAdd());
    }

    @Test
    void organizationFamily() throws Exception {
        Member member = stamped(new Member());
        member.setOrganizationId(42);
        member.setUserId(10001L);
        Membership membership = stamped(new Membership());
        membership.setOrganizationId(42);
        membership.setMemberId("#415:1");
        Team team = stamped(new Team());
        team.setOrganizationId(42);
        team.setName("Kassa");
        Map<DTOType, AbstractDTO> map = roundTrip(member, membership, team);
        assertEquals(42L, ((Membership) map.get(DTOType.MEMBERSHIP)).getOrganizationId());
        // id() joins the organization id and the stamped record id as "42#302:7".
        assertEquals("42#302:7", ((Team) map.get(DTOType.TEAM)).id());
    }

    @Test
    void containersCarryNestedDtos() throws Exception {
        Container container = new Container();
        container.getDtoSet().add(new RID(415, 3));
        container.getDtoSet().add(new RID(415, 4));
        IntContainer ints = new IntContainer();
        // A negative value checks that signed ints survive.
        ints.getStream().add(-5);
        Map<DTOType, AbstractDTO> map = roundTrip(container, ints);
        // The nested RIDs compare equal as a set after parsing.
        assertEquals(container.getDtoSet(), ((Container) map.get(DTOType.CONTAINER)).getDtoSet());
    }

    @Test
    void unknownTypesAreSkippedByTheirLength() throws Exception {
        // Serialized first so its bytes can follow the unknown entry unchanged.
        byte[] known = bytes(new RequestID(7));
        ByteBuffer buffer = new ByteBuffer(64);
        // A type number not in DTOType, followed by a length of 3 and three payload bytes.
        buffer.put16bits(9999);
        buffer.put16bits(3);
        buffer.putBytes(new byte[]{1, 2, 3});
        buffer.putBytes(known);
        Map<DTOType, AbstractDTO> map = DTOFactory.getDTOs(new ByteBuffer(Arrays.copyOf(buffer.getBuffer(), buffer.getPosition())));
        // Only the RequestID is in the map, because the factory skipped the 4 header bytes and 3
        // payload bytes of the unknown entry by its length.
        assertEquals(Map.of(DTOType.REQUEST_ID, new RequestID(7)), map);
    }
}

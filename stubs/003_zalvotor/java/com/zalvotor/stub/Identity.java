/*
 * Links sign-up to registration through shared maps, with every public method synchronized.
 * sendCode stores a six-digit code per contact. A matching validate then consumes the code,
 * creates the User (ids from 10001) only for a new contact, and issues a fresh 32-byte token that
 * replaces any earlier one. accepts, used by the endpoint at registration, compares against that
 * token. An OrgIdentity on CREATE is checked before AuthData. It gets the next organisation id,
 * which organisationId later returns to the organisation service for the user's latest identity of
 * that name.
 */
package com.zalvotor.stub;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.idm.AuthData;
import com.zalvotor.model.dto.idm.User;
import com.zalvotor.model.dto.org.OrgIdentity;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Part of the stand-in for the product's services (see ServiceStandIn): the identity service
 * (sign-in is not rebuilt, only stood in for). Asking to sign up or in with a contact prints a
 * one-time code instead of sending it; that code, given back once, registers the contact as a
 * user with an id above 9999 and a token, which the services then accept at registration. The
 * anonymous user 333 with token "333" is accepted too, so that a client can ask for a code.
 * An organisation's identity (OrgIdentity) gets the organisation id, counted from 1, that the
 * organisation service then stores the organisation under.
 */
public class Identity implements Service {

    public static final long ANONYMOUS = 333;
    private static final byte[] ANONYMOUS_TOKEN = "333".getBytes(StandardCharsets.UTF_8);

    private final SecureRandom random = new SecureRandom();
    private final Consumer<String> out;
    private final Records users = new Records();
    private final Records organisations = new Records();
    /** User record and token by contact. */
    private final Map<String, User> byContact = new HashMap<>();
    private final Map<Long, byte[]> tokens = new HashMap<>();
    /** Pending one-time code and names by contact. */
    private final Map<String, AuthData> pending = new HashMap<>();
    private long nextUserId = 10001;
    private long nextOrganisationId = 1;

    public Identity(Consumer<String> out) {
        this.out = out;
    }

    /**
     * Whether a registering user presents its token.
     */
    public synchronized boolean accepts(long userId, byte[] token) {
        return userId == ANONYMOUS ? Arrays.equals(ANONYMOUS_TOKEN, token) : Arrays.equals(tokens.get(userId), token);
    }

    @Override
    public synchronized List<List<AbstractDTO>> answer(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) {
        AbstractDTO dto = request.get(signal.getEvent() == SignalingType.Event.CREATE ? DTOType.AUTH_DATA : signal.getTarget());
        if (signal.getEvent() == SignalingType.Event.CREATE && request.get(DTOType.ORG_IDENTITY) instanceof OrgIdentity organisation) {
            organisation.setOrganizationId(nextOrganisationId++);
            return Records.done(signal, organisations.create(userId, organisation));
        } else if (signal.getEvent() == SignalingType.Event.CREATE && dto instanceof AuthData auth && auth.validToCreate()) {
            return sendCode(signal, auth);
        } else if (signal.getEvent() == SignalingType.Event.VALIDATE && dto instanceof AuthData auth) {
            return validate(signal, auth);
        } else if (signal.getEvent() == SignalingType.Event.UPDATE && dto instanceof User user) {
            User own = own(userId);
            if (own != null) {
                user.setId(own.getId());
                user.setUserId(own.getUserId());
                byContact.values().remove(own);
                byContact.put(user.getContactInfo(), user);
                return Records.done(signal, users.update(user));
            }
        } else if (signal.getEvent() == SignalingType.Event.GET && signal.getTarget() == DTOType.USER) {
            User own = own(userId);
            return own != null ? List.of(List.of(signal, own, Records.info(ResponseMessage.DONE)))
                    : List.of(List.of(signal, Records.info(ResponseMessage.END_OF_STREAM)));
        }
        return Records.refuse(signal);
    }

    /**
     * The id of the organisation that the user last asked an identity for under this name; null if
     * none.
     */
    public synchronized Long organisationId(long userId, String name) {
        return organisations.list(DTOType.ORG_IDENTITY).stream().map(OrgIdentity.class::cast)
                .filter(organisation -> organisation.getCreatedBy() == userId && organisation.getName().equals(name))
                .reduce((first, last) -> last).map(OrgIdentity::getOrganizationId).orElse(null);
    }

    private List<List<AbstractDTO>> sendCode(SignalingType signal, AuthData auth) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        auth.setTmpCode(code);
        pending.put(auth.getContactInfo(), auth);
        out.accept("One-time code for " + auth.getContactInfo() + ": " + code);
        return List.of(List.of(signal, Records.info(ResponseMessage.DONE)));
    }

    private List<List<AbstractDTO>> validate(SignalingType signal, AuthData auth) {
        AuthData asked = pending.get(auth.getContactInfo());
        if (asked == null || !asked.getTmpCode().equals(auth.getTmpCode())) {
            return List.of(List.of(signal, new ResponseInfo(ResponseInfo.Status.UNAUTHORIZED,
                    ResponseMessage.INVALID_DATA.getId(), "Wrong code")));
        }
        pending.remove(auth.getContactInfo());
        User user = byContact.get(auth.getContactInfo());
        if (user == null) {
            user = new User();
            user.setUserId(nextUserId++);
            user.setContactInfo(asked.getContactInfo());
            user.setFirstName(asked.getFirstName());
            user.setLastName(asked.getLastName());
            users.create(user.getUserId(), user);
            byContact.put(user.getContactInfo(), user);
        }
        byte[] token = new byte[32];
        random.nextBytes(token);
        tokens.put(user.getUserId(), token);

        AuthData registered = new AuthData();
        registered.setUserId(user.getUserId());
        registered.setContactInfo(user.getContactInfo());
        registered.setFirstName(user.getFirstName());
        registered.setLastName(user.getLastName());
        registered.setToken(Base64.getUrlEncoder().encodeToString(token));
        registered.setState(AuthData.State.REGISTERED);
        return List.of(List.of(signal, registered, Records.info(ResponseMessage.VALIDATION_COMPLETED)));
    }

    private User own(long userId) {
        return byContact.values().stream().filter(user -> user.getUserId() == userId).findFirst().orElse(null);
    }
}

/*
 * Drives the central server's user administration and own-profile endpoints over HTTP through the
 * call and admin helpers, checking status codes and JSON bodies. Most tests first make an account
 * with createUser under the admin login. They then log in as that account to see how email case,
 * the enabled flag, roles, expiration and password decide between 200, 401 and 403. JUnit Jupiter
 * makes a fresh instance for each test method by default, so clearing xsrf in one test leaves the
 * others sending the token.
 */
package com.cytatix.rpc.central;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** User administration, own profile and the login rules they rest on. */
class AccountJobsTest extends CentralServerTest {

    private long createUser(String email, String password, List<String> roles, Date expiration) throws Exception {
        // Map.of refuses null values, so the fixed fields go into a mutable HashMap and
        // expiration, which callers pass as null for a lasting account, is put in afterwards.
        Map<String, Object> user = new HashMap<>(Map.of("email", email, "firstName", "Jo", "lastName", "Doe",
                "password", password, "enabled", true, "roles", roles));
        user.put("expiration", expiration);
        Reply reply = admin("POST", "/api/users", user);
        // The reply body is the assertion's description, so a refused creation shows the server's
        // message.
        assertThat(reply.status()).as(reply.body()).isEqualTo(200);
        // Returns the id the server gave the new user, which the /api/users/{id} paths take.
        return reply.json().get("id").asLong();
    }

    @Test
    void adminManagesUsers() throws Exception {
        long id = createUser("Jo.Admin@Example.org", "pw-1", List.of("user"), null);
        // a user made here logs in, whatever the case of the email
        assertThat(call("GET", "/api/profile", "jo.admin@example.org", "pw-1", null).status()).isEqualTo(200);
        // The admin list keeps the email in the case it was created with, though login above used
        // lower case.
        assertThat(admin("GET", "/api/users", null).body()).contains("Jo.Admin@Example.org");
        // A user created with one role reads back as the JSON array ["user"].
        assertThat(admin("GET", "/api/users/" + id, null).json().get("roles").toString()).isEqualTo("[\"user\"]");

        // PUT sends the whole user without a password; the reply carries the new first name and
        // both roles.
        Reply put = admin("PUT", "/api/users/" + id, Map.of("email", "Jo.Admin@Example.org", "firstName", "Joan",
                "lastName", "Doe", "enabled", true, "roles", List.of("user", "admin")));
        assertThat(put.json().get("firstName").asText()).isEqualTo("Joan");
        assertThat(put.json().get("roles").toString()).contains("admin");

        // a PATCH keeps the field that its body leaves out
        admin("PATCH", "/api/users/" + id, Map.of("enabled", false));
        assertThat(admin("GET", "/api/users/" + id, null).json().get("roles").toString()).contains("admin");
        admin("PATCH", "/api/users/" + id, Map.of("roles", List.of("user")));
        // The account is still disabled by the first PATCH, so even the right password gets 401.
        assertThat(call("GET", "/api/profile", "jo.admin@example.org", "pw-1", null).status()).isEqualTo(401);
        admin("PATCH", "/api/users/" + id, Map.of("enabled", true, "roles", List.of("user")));
        // An admin sets the password without the old one; afterwards pw-2 logs in.
        admin("PATCH", "/api/users/" + id + "/password", Map.of("newPassword", "pw-2"));
        assertThat(call("GET", "/api/profile", "jo.admin@example.org", "pw-2", null).status()).isEqualTo(200);

        assertThat(admin("DELETE", "/api/users/" + id, null).status()).isEqualTo(200);
        // After deletion the id is unknown and a read answers 404.
        assertThat(admin("GET", "/api/users/" + id, null).status()).isEqualTo(404);

        long a = createUser("bulk.a@example.org", "pw", List.of("user"), null);
        // An empty roles list is accepted on creation.
        long b = createUser("bulk.b@example.org", "pw", List.of(), null);
        // Bulk deletion takes the list of ids in the body of a POST.
        assertThat(admin("POST", "/api/users/delete", Map.of("ids", List.of(a, b))).status()).isEqualTo(200);
        assertThat(admin("GET", "/api/users", null).body()).doesNotContain("bulk.a@", "bulk.b@");
    }

    @Test
    void userKeepsOwnProfile() throws Exception {
        createUser("pat@example.org", "old-pw", List.of("user"), null);
        assertThat(call("PATCH", "/api/profile", "pat@example.org", "old-pw",
                Map.of("firstName", "Pat", "lastName", "Lee")).json().get("lastName").asText()).isEqualTo("Lee");
        // a body with the first name alone keeps the last name
        assertThat(call("PATCH", "/api/profile", "pat@example.org", "old-pw", Map.of("firstName", "Patty"))
                .json().get("lastName").asText()).isEqualTo("Lee");
        assertThat(call("PUT", "/api/profile", "pat@example.org", "old-pw",
                Map.of("firstName", "Patricia", "lastName", "Lee")).json().get("firstName").asText())
                .isEqualTo("Patricia");

        // a wrong old password is refused in an ApiError body, the right one changes it
        Reply wrong = call("PATCH", "/api/profile/password", "pat@example.org", "old-pw",
                Map.of("oldPassword", "nope", "newPassword", "new-pw"));
        assertThat(wrong.json().get("errorCode").asInt()).isEqualTo(400);
        call("PATCH", "/api/profile/password", "pat@example.org", "old-pw",
                Map.of("oldPassword", "old-pw", "newPassword", "new-pw"));
        assertThat(call("GET", "/api/profile", "pat@example.org", "old-pw", null).status()).isEqualTo(401);
        assertThat(call("GET", "/api/profile", "pat@example.org", "new-pw", null).json().get("firstName").asText())
                .isEqualTo("Patricia");
    }

    @Test
    void rolesDecideWhatAnAccountReaches() throws Exception {
        createUser("plain@example.org", "pw", List.of("user"), null);
        // The user role reaches its own profile, as the other tests show, but not the admin user
        // list.
        assertThat(call("GET", "/api/users", "plain@example.org", "pw", null).status()).isEqualTo(403);
        // The sync account's credentials are right, so the refusals are 403, not 401, on both its
        // profile and the user list.
        assertThat(call("GET", "/api/profile", SYNC, SYNC_PW, null).status()).isEqualTo(403);
        assertThat(call("GET", "/api/users", SYNC, SYNC_PW, null).status()).isEqualTo(403);
        // a refused request other than GET ends on the UI page, which answers 405
        assertThat(admin("POST", "/api/connect", Map.of("hostId", "x")).status()).isEqualTo(405);
        // No Authorization header at all, and a wrong admin password, both give 401.
        assertThat(call("GET", "/api/users", null, null, null).status()).isEqualTo(401);
        assertThat(call("GET", "/api/users", ADMIN, "wrong", null).status()).isEqualTo(401);
    }

    @Test
    void expiredUserIsRefused() throws Exception {
        // Expiration one minute before now.
        createUser("gone@example.org", "pw", List.of("user"), new Date(System.currentTimeMillis() - 60_000));
        assertThat(call("GET", "/api/profile", "gone@example.org", "pw", null).status()).isEqualTo(401);
        // The expired account still shows in the admin list.
        assertThat(admin("GET", "/api/users", null).json().findValues("email").toString()).contains("gone@");
        for (var user : admin("GET", "/api/users", null).json()) {
            assertThat(user.get("expired").asBoolean()).isEqualTo(user.get("email").asText().equals("gone@example.org"));
        }
    }

    @Test
    void aWriteWithoutTheCsrfTokenIsRefused() throws Exception {
        long id = createUser("csrf@example.org", "pw", List.of("user"), null);
        // With null, call sends neither the XSRF-TOKEN cookie nor the X-XSRF-TOKEN header.
        xsrf = null;
        // refused before the login is read, so the error page answers as to no login
        assertThat(admin("PATCH", "/api/users/" + id, Map.of("enabled", false)).status()).isEqualTo(401);
        // A GET without the token still passes, so the check applies to the write only.
        assertThat(call("GET", "/api/profile", "csrf@example.org", "pw", null).status()).isEqualTo(200);
    }

    @Test
    void unknownRolesAreRefused() throws Exception {
        // owner is not a known role; creation answers 500 with the plain text Role not found.
        Reply create = admin("POST", "/api/users", Map.of("email", "r@example.org", "password", "pw",
                "roles", List.of("owner")));
        assertThat(create.status()).isEqualTo(500);
        assertThat(create.body()).isEqualTo("Role not found");
        long id = createUser("r2@example.org", "pw", List.of("user"), null);
        // The same unknown role on a PATCH answers 404 instead, and the stored roles stay as they
        // were.
        assertThat(admin("PATCH", "/api/users/" + id, Map.of("roles", List.of("owner"))).status()).isEqualTo(404);
        assertThat(admin("GET", "/api/users/" + id, null).json().get("roles").toString()).isEqualTo("[\"user\"]");
    }
}

/*
 * Drives central's licence endpoints over HTTP, once as a client node and once as an operator.
 * connect registers or refreshes a licence under the sync account, and licence finds that licence
 * again through the admin listing by its key. The tests check four things: a new host starts with
 * sync off, only an operator PATCH turns the flag on or off, and single or batched deletes remove
 * the licence. After a delete, later calls on that id answer Not Found.
 */
package com.cytatix.rpc.central;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A client node registering with central, and the licence administration. */
class LicenseJobsTest extends CentralServerTest {

    /**
     * Posts a connect request as the sync account. The body always asks for canSync true, so the
     * tests show that central, not the client, decides the flag; the reply body is the granted
     * flag as text.
     */
    private Reply connect(UUID key, String hostId) throws Exception {
        return call("POST", "/api/connect", SYNC, SYNC_PW, Map.of("licenseKey", key.toString(), "hostId", hostId,
                "email", "node@example.org", "licenseType", "pro", "canSync", true));
    }

    /**
     * Scans the whole admin licence list for a matching key, so the cost grows with the number of
     * licences. It returns null when nothing matches, which the deletion test relies on.
     */
    private JsonNode licence(UUID key) throws Exception {
        for (JsonNode licence : admin("GET", "/api/licenses", null).json()) {
            if (licence.get("licenseKey").asText().equals(key.toString())) {
                return licence;
            }
        }
        return null;
    }

    @Test
    void newClientRegistersWithoutSyncUntilAnOperatorAllowsIt() throws Exception {
        UUID key = UUID.randomUUID();
        String host = UUID.randomUUID().toString().toUpperCase();
        // A first connect is answered false even though the request asked for sync.
        assertThat(connect(key, host).body()).isEqualTo("false");
        JsonNode licence = licence(key);
        // Central stores the host id lowercased; the upper-cased random host makes that visible.
        assertThat(licence.get("hostId").asText()).isEqualTo(host.toLowerCase());
        assertThat(licence.get("canSync").asBoolean()).isFalse();

        long id = licence.get("id").asLong();
        assertThat(admin("PATCH", "/api/licenses/" + id, Map.of("canSync", true)).json().get("canSync").asBoolean())
                .isTrue();
        // an existing host keeps the flag central holds, whatever it sends
        assertThat(connect(key, host).body()).isEqualTo("true");
        // A PATCH with an empty body turns canSync back off, so a missing flag counts as false
        // rather than leaving the stored value unchanged.
        admin("PATCH", "/api/licenses/" + id, Map.of());
        assertThat(licence(key).get("canSync").asBoolean()).isFalse();
    }

    @Test
    void operatorDeletesLicences() throws Exception {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID c = UUID.randomUUID();
        connect(a, "host-a");
        connect(b, "host-b");
        connect(c, "host-c");
        long idA = licence(a).get("id").asLong();
        // A successful delete answers an empty JSON object.
        assertThat(admin("DELETE", "/api/licenses/" + idA, null).body()).isEqualTo("{}");
        assertThat(licence(a)).isNull();
        // Deleting the same id again yields a JSON error with code 404 instead of a second
        // success, and a PATCH on that id reports Not Found.
        assertThat(admin("DELETE", "/api/licenses/" + idA, null).json().get("errorCode").asInt()).isEqualTo(404);
        assertThat(admin("PATCH", "/api/licenses/" + idA, Map.of("canSync", true)).json().get("message").asText())
                .isEqualTo("Not Found");

        // The batch delete takes a list of ids in one POST, and both licences must be gone
        // afterwards.
        admin("POST", "/api/licenses/delete", Map.of("ids", List.of(licence(b).get("id").asLong(),
                licence(c).get("id").asLong())));
        assertThat(licence(b)).isNull();
        assertThat(licence(c)).isNull();
    }
}

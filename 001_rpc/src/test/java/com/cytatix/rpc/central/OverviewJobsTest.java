/*
 * Checks the operator's read-only views of central's structure. The first test saves one site,
 * zone, rack and module straight through the Spring repositories. It then reads them back as raw
 * JSON from the flat listing endpoints and expects each dashboard structure count to rise by
 * exactly one. The second test checks who receives the UI page: a signed-in user gets it for the
 * root and for any other path, the sync account is refused, and a request without credentials is
 * challenged.
 */
package com.cytatix.rpc.central;

import static org.assertj.core.api.Assertions.assertThat;

import com.cytatix.rpc.central.db.Module;
import com.cytatix.rpc.central.db.ModuleRepository;
import com.cytatix.rpc.central.db.Rack;
import com.cytatix.rpc.central.db.RackRepository;
import com.cytatix.rpc.central.db.Site;
import com.cytatix.rpc.central.db.SiteRepository;
import com.cytatix.rpc.central.db.ZoneEntity;
import com.cytatix.rpc.central.db.ZoneRepository;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Dashboard totals, the structure listings and the UI host. */
class OverviewJobsTest extends CentralServerTest {
    @Autowired
    SiteRepository sites;
    @Autowired
    ZoneRepository zones;
    @Autowired
    RackRepository racks;
    @Autowired
    ModuleRepository modules;

    @Test
    void structureIsListedFlatAndCountedOnTheDashboard() throws Exception {
        // The totals are read before inserting, so the check is a difference of one and holds
        // whatever rows earlier tests left behind.
        JsonNode before = admin("GET", "/api/central/dashboard", null).json();
        // The entities are saved parent first, so each child points at a row that already exists.
        // The random site name keeps the row distinct across runs.
        Site site = new Site();
        site.setName("Overview site " + UUID.randomUUID());
        sites.save(site);
        ZoneEntity zone = new ZoneEntity();
        zone.setName("Z1");
        zone.setSite(site);
        zones.save(zone);
        Rack rack = new Rack();
        rack.setName("R1");
        rack.setZone(zone);
        racks.save(rack);
        Module module = new Module(zone, "M1");
        module.setRack(rack);
        module.setUuid(UUID.randomUUID());
        modules.save(module);

        // The listings are matched as text with exact field order. Sites show only id and name,
        // and zones put siteId before name. Racks and modules are matched only on their leading id
        // fields.
        assertThat(admin("GET", "/api/sites", null).body()).contains("{\"id\":" + site.getId() + ",\"name\":\"" + site.getName() + "\"}");
        assertThat(admin("GET", "/api/zones", null).body()).contains("{\"id\":" + zone.getId() + ",\"siteId\":" + site.getId() + ",\"name\":\"Z1\"}");
        assertThat(admin("GET", "/api/racks", null).body()).contains("\"id\":" + rack.getId() + ",\"zoneId\":" + zone.getId());
        assertThat(admin("GET", "/api/modules", null).body()).contains("\"id\":" + module.getId() + ",\"zoneId\":" + zone.getId() + ",\"rackId\":" + rack.getId());

        JsonNode after = admin("GET", "/api/central/dashboard", null).json();
        // Each of the four counts must go up by exactly one, one for each entity saved above.
        for (String count : new String[] {"numSites", "numZones", "numRacks", "numModules"}) {
            assertThat(after.get("structures").get(count).asInt()).isEqualTo(before.get("structures").get(count).asInt() + 1);
        }
        assertThat(after.get("version").asText()).isNotEmpty();
        // buildNumber comes back as text and must parse as a positive long.
        assertThat(Long.parseLong(after.get("buildNumber").asText())).isPositive();
        // For licences and users only the presence of the fields is checked, not their values.
        assertThat(after.get("licenses").has("numActive")).isTrue();
        assertThat(after.get("users").has("numNodesWithSyncInPast24Hours")).isTrue();
    }

    @Test
    void uiIsServedToUsersOnly() throws Exception {
        // Both the root and an arbitrary deep path return the same UI page, so paths with no
        // endpoint of their own are answered with it too. The page is recognised by its title
        // text.
        Reply home = admin("GET", "/", null);
        assertThat(home.status()).isEqualTo(200);
        assertThat(home.body()).contains("RapidID Central");
        assertThat(admin("GET", "/some/ui/route", null).body()).contains("RapidID Central");
        // The sync account is authenticated but not allowed the UI, hence 403; no credentials at
        // all gives 401.
        assertThat(call("GET", "/", SYNC, SYNC_PW, null).status()).isEqualTo(403);
        assertThat(call("GET", "/", null, null, null).status()).isEqualTo(401);
    }
}

package com.cytatix.rpc.central;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AccountJobsTest extends CentralServerTest {

    @Test
    void adminSeededByTheHelperSeesItsProfile() throws Exception {
        Reply reply = admin("GET", "/api/profile", null);
        assertThat(reply.status()).isEqualTo(200);
        assertThat(reply.json().get("email").asText()).isEqualTo(ADMIN);
        assertThat(reply.json().get("roles").toString()).contains("admin");
        assertThat(reply.body()).doesNotContain("password");
    }
}

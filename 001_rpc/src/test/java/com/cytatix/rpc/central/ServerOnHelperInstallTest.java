/*
 * Checks that the central server runs on what the install helper leaves under the install home.
 * The properties file holds the datasource password only in ENC(...) form, while Spring's
 * Environment resolves it to the plain RpcInstall.DB_PASSWORD. The test then shows that the
 * database refuses its user with another password. Finally, the admin account answers the profile
 * endpoint with its email and admin role.
 */
package com.cytatix.rpc.central;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.cytatix.rpc.RpcInstall;

import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/** The server starts on what the install helper wrote: its database, password file and admin. */
class ServerOnHelperInstallTest extends CentralServerTest {
    @Autowired
    Environment environment;

    @Test
    void serverUsesTheEncryptedPasswordAndTheAdminTheHelperMade() throws Exception {
        String written = Files.readString(RpcInstall.home().resolve("config/rpc-central.properties"));
        // The file must begin with the encrypted password line and must not contain the plain
        // password anywhere.
        assertThat(written).startsWith("spring.datasource.password=ENC(").doesNotContain(RpcInstall.DB_PASSWORD);
        assertThat(environment.getProperty("spring.datasource.password")).isEqualTo(RpcInstall.DB_PASSWORD);
        // the helper made the database take its user only with that password
        assertThatThrownBy(() -> DriverManager.getConnection("jdbc:derby://localhost:1527/db/rpccentral", "rpc",
                "wrong")).isInstanceOf(SQLException.class);

        // The profile is read with the admin credentials, that is, the account the helper created.
        Reply profile = admin("GET", "/api/profile", null);
        assertThat(profile.status()).isEqualTo(200);
        assertThat(profile.json().get("email").asText()).isEqualTo(ADMIN);
        assertThat(profile.json().get("roles").toString()).contains("admin");
        // The whole body is searched, so no field name or value in the profile may contain the
        // word password.
        assertThat(profile.body()).doesNotContain("password");
    }
}

/*
 * Sets up the shared installation the tests need, at most once per JVM. clean empties RPC_HOME,
 * ensureServed runs the install helper's steps unless a test has already done so and then starts
 * Derby, and hostKey supplies the key the server needs to decrypt the stored database password.
 * The installed and derby fields are the shared state, and ensureServed is synchronized, so
 * concurrent callers install and start the server at most once.
 */
package com.cytatix.rpc;

import com.cytatix.rpc.cbackinstallhelper.AdminUser;
import com.cytatix.rpc.cbackinstallhelper.Encryptor;
import com.cytatix.rpc.cbackinstallhelper.EnvVariables;
import com.cytatix.rpc.cbackinstallhelper.RpcCBackSchema;
import com.cytatix.rpc.central.authentication.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.derby.drda.NetworkServerControl;

/**
 * The install the tests run on. Surefire runs them in RPC_HOME/bin with the Windows host
 * stand-ins on the PATH, as the install helper is run. The database is made by the helper's own
 * steps (or by its form, see CBackHelperFormTest), then served by an in-process Derby network
 * server on 127.0.0.1:1527.
 */
public final class RpcInstall {
    public static final String DB_PASSWORD = "derby-Secret1";
    public static final String ADMIN_EMAIL = "Admin@Central.example";
    public static final String ADMIN_PASSWORD = "admin-Secret1";

    /**
     * Set either by ensureServed or by the form test through setInstalled, so an install the form
     * made is not cleaned and redone.
     */
    private static boolean installed;
    private static NetworkServerControl derby;

    private RpcInstall() {
    }

    public static Path home() {
        return Path.of(System.getenv("RPC_HOME"));
    }

    /** Empties the install folder, all but the bin folder the tests run in. */
    public static void clean() throws IOException {
        File[] files = home().toFile().listFiles();
        // listFiles gives null when home is not a readable folder; in that case nothing is
        // deleted.
        for (File file : files == null ? new File[0] : files) {
            if (!file.getName().equals("bin")) {
                FileUtils.forceDelete(file);
            }
        }
    }

    public static void setInstalled() {
        installed = true;
    }

    /** Installs once per run, as the helper's Continue does, and serves the database. */
    public static synchronized void ensureServed() throws Exception {
        // The steps run in the helper's order: environment variables, the encrypted database
        // password, the admin user, and the schema last.
        if (!installed) {
            clean();
            EnvVariables.setEnvVariables();
            Encryptor.encrypt(DB_PASSWORD);
            User admin = new User();
            admin.setFirstName("Ada");
            admin.setLastName("Admin");
            admin.setEmail(ADMIN_EMAIL);
            admin.setPassword(ADMIN_PASSWORD);
            AdminUser.setUser(admin);
            RpcCBackSchema.create(DB_PASSWORD);
            installed = true;
        }
        if (derby == null) {
            System.setProperty("derby.system.home", home().toString());
            derby = new NetworkServerControl(InetAddress.getByName("127.0.0.1"), 1527);
            derby.start(null);
            // Pings until the server answers; after 101 failed pings with 100 ms sleeps between
            // them, roughly ten seconds, the last failure is thrown.
            for (int i = 0; ; i++) {
                try {
                    derby.ping();
                    break;
                } catch (Exception e) {
                    if (i == 100) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            // The server decrypts the password the helper wrote with the key the helper used.
            System.setProperty("jasypt.encryptor.password", hostKey());
        }
    }

    /** The first 32 characters of the host's product UUID, read as the helper reads it. */
    public static String hostKey() throws IOException {
        Process process = new ProcessBuilder("powershell", "(Get-CimInstance", "-Class",
                "Win32_ComputerSystemProduct).uuid").start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // Only the first output line is read and cut to 32 characters; a shorter line throws
            // StringIndexOutOfBoundsException.
            return reader.readLine().substring(0, 32);
        }
    }
}

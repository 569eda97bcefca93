/*
 * Prepares the installer's Derby database and seeds its first records. create starts the server
 * with a batch script, connects with create=true and registers the "rpc" database user with the
 * given password, stops the server, then calls update. update starts the server again, has
 * EntityManagerFactoryHelper update the schema, then adds the admin role, admin user and their
 * link only where a lookup finds none, fills null timestamps, and stops the server. Every start
 * and stop waits for the script to exit and then sleeps five seconds. Each write runs in its own
 * transaction on one EntityManager.
 */
package com.cytatix.rpc.cbackinstallhelper;

import com.cytatix.rpc.central.authentication.Role;
import com.cytatix.rpc.central.authentication.User;
import com.cytatix.rpc.central.authentication.UserRole;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

public class RpcCBackSchema {
    static final private Logger logger = LoggerFactory.getLogger(RpcCBackSchema.class);

    /**
     * Runs the start script, creates the database and its user, stops the server and then hands
     * over to update, so a single call both creates and seeds the database.
     */
    public static void create(String dbPassword) {
        try {
            logger.info("Staring database server to create schema ....");
            String[] cmd = {"cmd", "/c", EnvVariables.getInstallDir() + "/bin/dbstart.bat"};
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();

            // The start script can return before the server accepts connections, so the 5000 ms
            // pause gives it time; without it the connection below could be refused.
            Thread.sleep(5000);
            logger.info("Connecting database server ....");
            Class.forName("org.apache.derby.jdbc.ClientDriver");
            // create=true makes Derby build the rpccentral database on first connect; user=rpc
            // names the account that is registered next.
            String jdbcUrl = "jdbc:derby://localhost:1527/db/rpccentral;create=true;user=rpc";
            Connection conn = DriverManager.getConnection(jdbcUrl);

            logger.info("Connected to database server ....");
            // SYSCS_CREATE_USER stores "rpc" with dbPassword in Derby's built-in user store;
            // update later passes the same password to EntityManagerFactoryHelper.
            CallableStatement cs = conn
                    .prepareCall("CALL SYSCS_UTIL.SYSCS_CREATE_USER(?,?)");
            cs.setString(1, "rpc");
            cs.setString(2, dbPassword);
            cs.execute();
            cs.close();

            conn.close();
            logger.info("Stopping database server ....");
            // The server is stopped here because update starts it again with its own start script.
            String[] stop = {"cmd", "/c", EnvVariables.getInstallDir() + "/bin/dbstop.bat"};
            process = Runtime.getRuntime().exec(stop);
            process.waitFor();
            Thread.sleep(5000);

            update(dbPassword);

        } catch (ClassNotFoundException | SQLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Each record is looked up first and inserted only on NoResultException, so running update
     * again reuses existing rows instead of adding duplicates.
     */
    public static void update(String dbPassword) {
        logger.info("Starting database server ....");
        Process process = null;
        try {
            String[] cmd = {"cmd", "/c", EnvVariables.getInstallDir() + "/bin/dbstart.bat"};
            process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
            Thread.sleep(5000);

            logger.info("Database found, updating RapidIdSchema...");
            EntityManagerFactoryHelper.updateDatabase(dbPassword);

            EntityManager entityManager = EntityManagerFactoryHelper.getEntityManager(dbPassword);

            Query query = null;
            Role role = null;
            User user = null;
            // All seeding and timestamp updates run only when the helper returned a manager.
            if (entityManager != null) {
                try {
                    query = entityManager
                            .createQuery("Select r from Role r where r.name = :admin");
                    query.setParameter("admin", "admin");
                    // getSingleResult throws NoResultException when no admin role exists, which
                    // leads to the insert branch; two roles with that name would instead raise
                    // NonUniqueResultException, which is not caught here.
                    role = (Role) query.getSingleResult();
                } catch (NoResultException e) {
                    role = new Role();
                    role.setName("admin");
                    entityManager.getTransaction().begin();
                    entityManager.persist(role);
                    entityManager.getTransaction().commit();
                }

                // Add Admin user to the database
                BCryptPasswordEncoder bCryptPasswordEncoder = new BCryptPasswordEncoder();
                try {
                    query = entityManager
                            .createQuery(
                                    "Select u from com.cytatix.rpc.central.authentication.User u where u.email = :email");
                    query.setParameter("email", AdminUser.getUser().getEmail());
                    user = (User) query.getSingleResult();
                } catch (NoResultException e) {
                    // A new admin is built from AdminUser.getUser(): enabled, not expired or
                    // locked, email also stored in lower case, a random UUID, and the plain
                    // password replaced by its BCrypt hash before persisting.
                    user = AdminUser.getUser();
                    user.setEnabled(true);
                    user.setDateCreated(new Date());
                    user.setExpired(false);
                    user.setLowerCaseEmail(user.getEmail().toLowerCase());
                    user.setLocked(false);
                    user.setUuid(UUID.randomUUID());
                    user.setPassword(bCryptPasswordEncoder.encode(AdminUser.getUser().getPassword()));
                    entityManager.getTransaction().begin();
                    entityManager.persist(user);
                    entityManager.getTransaction().commit();
                }
                UserRole userRole = null;
                try {
                    query = entityManager
                            .createQuery(
                                    "Select ur from UserRole ur where ur.role = :role and ur.user = :user");
                    // role and user are each either found or just persisted, so the link lookup
                    // and insert refer to managed entities.
                    query.setParameter("role", role);
                    query.setParameter("user", user);
                    userRole = (UserRole) query.getSingleResult();
                } catch (NoResultException e) {
                    userRole = new UserRole();
                    userRole.setRole(role);
                    userRole.setUser(user);
                    entityManager.getTransaction().begin();
                    entityManager.persist(userRole);
                    entityManager.getTransaction().commit();
                }

                logger.info("Updating changeTS");
                Query q = entityManager
                        .createNativeQuery("update Conn c set c.changeTS = c.scanTS where c.changeTS is null");
                entityManager.getTransaction().begin();
                q.executeUpdate();
                entityManager.getTransaction().commit();

                logger.info("Updating dateScan column for Site, Zone, Rack and Module");
                // The four helpers run in order, each committing its own transaction.
                updateSiteScanTS(entityManager);
                updateZoneScanTS(entityManager);
                updateRackScanTS(entityManager);
                updateModuleScanTS(entityManager);
            }


            // The manager is closed before the stop script runs, so the server is not shut down
            // under an open session.
            entityManager.close();

            logger.info("Stopping database server ....");
            String[] stop = {"cmd", "/c", EnvVariables.getInstallDir() + "/bin/dbstop.bat"};
            process = Runtime.getRuntime().exec(stop);
            process.waitFor();
            Thread.sleep(5000);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void updateSiteScanTS(EntityManager entityManager) {
        // One GMT timestamp is taken per call and written to every site row whose dateSync is
        // null; rows with a value keep it.
        ZonedDateTime date = ZonedDateTime.ofInstant(Instant.now(), ZoneId.of("GMT"));
        Query q = entityManager.createQuery(
                "update site s set s.dateSync = ?1 where s.dateSync is null");
        q.setParameter(1, date);
        entityManager.getTransaction().begin();
        q.executeUpdate();
        entityManager.getTransaction().commit();
    }

    private static void updateZoneScanTS(EntityManager entityManager) {
        ZonedDateTime date = ZonedDateTime.ofInstant(Instant.now(), ZoneId.of("GMT"));
        Query q = entityManager.createQuery(
                "update zone z set z.dateSync = ?1 where z.dateSync is null");
        q.setParameter(1, date);
        entityManager.getTransaction().begin();
        q.executeUpdate();
        entityManager.getTransaction().commit();
    }

    private static void updateRackScanTS(EntityManager entityManager) {
        ZonedDateTime date = ZonedDateTime.ofInstant(Instant.now(), ZoneId.of("GMT"));
        Query q = entityManager.createQuery(
                "update Rack r set r.dateSync = ?1 where r.dateSync is null");
        q.setParameter(1, date);
        entityManager.getTransaction().begin();
        q.executeUpdate();
        entityManager.getTransaction().commit();
    }

    private static void updateModuleScanTS(EntityManager entityManager) {
        ZonedDateTime date = ZonedDateTime.ofInstant(Instant.now(), ZoneId.of("GMT"));
        Query q = entityManager.createQuery(
                "update Module m set m.dateSync = ?1 where m.dateSync is null");
        q.setParameter(1, date);
        entityManager.getTransaction().begin();
        q.executeUpdate();
        entityManager.getTransaction().commit();
    }
}

/*
 * Runs once at Spring Boot startup as a CommandLineRunner. It logs the version and build date,
 * creates the upload, sync-file and export directories when absent, then seeds the admin, user and
 * sync roles and a sync account linked to the sync role. Each item is looked up first and created
 * only when missing, so restarts add no duplicates.
 */
package com.cytatix.rpc.central;

import com.cytatix.rpc.central.authentication.Role;
import com.cytatix.rpc.central.authentication.RoleRepository;
import com.cytatix.rpc.central.authentication.User;
import com.cytatix.rpc.central.authentication.UserRepository;
import com.cytatix.rpc.central.authentication.UserRole;
import com.cytatix.rpc.central.authentication.UserRoleRepository;
import com.cytatix.rpc.central.config.AppConfig;
import com.cytatix.rpc.central.util.BuildProperties;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class InitApp implements CommandLineRunner {
    private static final Logger logger = LoggerFactory.getLogger(InitApp.class);

    private final UserRepository userRepository;
    private final RoleRepository roleRepository;
    private final UserRoleRepository userRoleRepository;

    private final BuildProperties buildProperties;

    /**
     * Read from the logging.file.name property and printed to the console so an operator can find
     * the log file.
     */
    @Value("${logging.file.name}")
    private String logFileName;

    @Value("${rapididpc.version}")
    private String version;

    /**
     * The repositories and build properties come in through constructor injection and are kept in
     * final fields.
     */
    @Autowired
    public InitApp(
            UserRepository userRepository,
            RoleRepository roleRepository,
            UserRoleRepository userRoleRepository,
            BuildProperties buildProperties
    ) {
        this.userRepository = userRepository;
        this.roleRepository = roleRepository;
        this.userRoleRepository = userRoleRepository;

        this.buildProperties = buildProperties;

        System.out.println("Initializing RapidID Central Server\n");
    }

    @Override
    public void run(String... args) throws Exception {
        System.out.println("Logs are written to : " + logFileName + "\n");

        // The build number is parsed as epoch milliseconds, so a non-numeric value throws
        // NumberFormatException and ends run; the pattern prints milliseconds and a numeric offset
        // such as +0000.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        logger.info("RapidID Central version    : {}", version);
        logger.info("RapidID Central build date : {}",
                dateFormat.format(new Date(Long.parseLong(buildProperties.getBuildNumber())))
        );

        // create upload directory if it does not exist
        String uploadPath = AppConfig.getAppConfig().getUploadDirectory();
        // mkdir creates only the last path element; if a parent is missing it returns false and no
        // directory is made, with no error raised.
        File uploadDir = FileUtils.getFile(uploadPath);
        if (!uploadDir.exists()) {
            uploadDir.mkdir();
        }

        String syncFilesPath = AppConfig.getAppConfig().getSyncFileDirectory();
        File syncFilesdir = FileUtils.getFile(syncFilesPath);
        if (!syncFilesdir.exists()) {
            syncFilesdir.mkdir();
        }

        // create export directory if it does not exist
        String exportFilesPath = AppConfig.getAppConfig().getExportDirectory();
        File exportFilesdir = FileUtils.getFile(exportFilesPath);
        if (!exportFilesdir.exists()) {
            exportFilesdir.mkdir();
        }

        System.getProperties();

        // Try to create default roles if they don't exist
        Role admin = roleRepository.findByName("admin");
        if (admin == null) {
            admin = new Role();
            admin.setName("admin");
            admin.setDescription("Application Administrator");
            roleRepository.save(admin);
        }
        Role userRole = roleRepository.findByName("user");
        if (userRole == null) {
            userRole = new Role();
            userRole.setName("user");
            userRole.setDescription("Application User");
            roleRepository.save(userRole);
        }

        Role syncRole = roleRepository.findByName("sync");
        if (syncRole == null) {
            syncRole = new Role();
            syncRole.setName("sync");
            syncRole.setDescription("Sync Account");
            roleRepository.save(syncRole);
        }

        // The lookup uses the lower-case form of the address, so it matches regardless of how the
        // literal is cased.
        User syncUser = userRepository.findByLowerCaseEmail("syncUser@central.example".toLowerCase());
        if (syncUser == null) {
            BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();
            // The password is BCrypt-hashed before saving; the role link is created only with a
            // new user, so an existing sync user without a link stays without one.
            syncUser = new User("syncUser@central.example", "Sync", "User", encoder.encode("SYNC_USER_PASSWORD"));
            userRepository.save(syncUser);

            UserRole uRole = new UserRole();
            uRole.setRole(syncRole);
            uRole.setUser(syncUser);
            userRoleRepository.save(uRole);
        }

        logger.info("RapidID Central Server started");
        System.out.println("RapidID Central Server started");
    }
}

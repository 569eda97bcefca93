/*
 * Encrypts the database password with a key drawn from the machine's hardware UUID. It writes the
 * result as the Spring datasource password line of the install's config file. It reads the install
 * directory, so EnvVariables.setEnvVariables must run first. Any failure logs the error and exits
 * the JVM with status 1.
 */
package com.cytatix.rpc.cbackinstallhelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.jasypt.util.text.AES256TextEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Encryptor {
	private static final Logger logger = LoggerFactory.getLogger(Encryptor.class);

	public static void encrypt(String plainText) {
		String hostId = null;
		try {
			// This asks PowerShell for the system product UUID, so it runs only on Windows; only
			// the first line of output is read.
			Process process = Runtime.getRuntime()
					.exec("powershell " + "(Get-CimInstance -Class Win32_ComputerSystemProduct).uuid");
			BufferedReader sNumReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			hostId = sNumReader.readLine();
			sNumReader.close();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			System.exit(1);
		}

		// readLine returns null when the process prints nothing.
		if (hostId == null) {
			logger.error("Unable to get host ID");
			System.exit(1);
		}

		AES256TextEncryptor encryptor = new AES256TextEncryptor();
		// The first 32 characters of that line form the password; a shorter line throws
		// StringIndexOutOfBoundsException.
		encryptor.setPassword(hostId.substring(0, 32));
		String encrypted = encryptor.encrypt(plainText);
		// The ENC(...) wrapper marks the value for a reader that decrypts it with the same
		// host-derived key.
		String dbProperty = "spring.datasource.password=ENC(" + encrypted + ")";

		Path path = FileSystems.getDefault()
				.getPath(EnvVariables.getInstallDir() + "/config/rpc-central.properties");
		try {
			if (!Files.exists(FileSystems.getDefault().getPath(EnvVariables.getInstallDir() + "/config"))) {
				Files.createDirectories(FileSystems.getDefault().getPath(EnvVariables.getInstallDir() + "/config"));
			}
			// CREATE with TRUNCATE_EXISTING replaces the whole file, so it ends up holding only
			// this one line.
			Files.writeString(path, dbProperty, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			System.exit(1);
		}

	}

}

/*
 * Derives the install directory from the working directory and saves it in a static field. It then
 * writes a Windows batch file that sets five variables to paths under that directory. The
 * controller and Encryptor read the directory through getInstallDir, which returns null until
 * setEnvVariables has run.
 */
package com.cytatix.rpc.cbackinstallhelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvVariables {
	
	private static final Logger logger = LoggerFactory.getLogger(EnvVariables.class);

	private static String installDir;

	public static void setEnvVariables() {
			
			
		// "./" resolves against the JVM working directory; started in C:\app\bin, this gives
		// C:\app\bin and then C:\app below.
		Path path = FileSystems.getDefault().getPath("./").toAbsolutePath().normalize();
		
		String pathStr = path.toString();
		logger.info("Setting env variables from {}", pathStr);
		// This replaces every occurrence of the separator and bin in the path (\bin on Windows),
		// including ones in the middle of it.
		installDir = pathStr.replace(File.separator + "bin","");

		// The lines use cmd.exe set syntax with backslash paths, and each ends with \n alone.
		String javaHome = "set JAVA_HOME=" + installDir + "\\jre\n";
		String derbyHome = "set DERBY_HOME="+ installDir +"\\derby\n";
		String rpcHome = "set RPC_HOME="+installDir+"\n";
		String rpcMultiuserHome = "set RPC_MULTIUSER_HOME="+installDir+"\n";
		// This local shadows the static field, so the field is named through the class here and in
		// envPath.
		String installDir = "set INSTALL_DIR="+ EnvVariables.installDir +"\n";
		
		List<CharSequence> envVars = new ArrayList<CharSequence>();
		envVars.add(javaHome);
		envVars.add(derbyHome);
		envVars.add(rpcHome);
		envVars.add(rpcMultiuserHome);
		envVars.add(installDir);

		// The batch file goes in the bin folder under the install directory.
		Path envPath = FileSystems.getDefault().getPath(EnvVariables.installDir + "/bin/setenv.bat");

		try {
			File file = new File(envPath.toString());
			// Any existing file is deleted, so the stream below writes it fresh.
			if (file.exists()){
				file.delete();
			}
			FileOutputStream fos = new FileOutputStream(file);
			// getBytes uses the platform default charset.
			fos.write(javaHome.getBytes());
			fos.write(derbyHome.getBytes());
			fos.write(rpcHome.getBytes());
			fos.write(rpcMultiuserHome.getBytes());
			fos.write(installDir.getBytes());
			fos.flush();
			fos.close();
		} catch (IOException e) {
			// IO errors are rethrown unchecked and reach the caller, the Continue handler.
			throw new RuntimeException(e);
		}
	}

	public static String getInstallDir() {
		return installDir;
	}

	

}

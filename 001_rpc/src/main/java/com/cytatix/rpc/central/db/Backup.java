/*
 * Writes an online backup of the Derby database into a timestamped folder under the configured
 * backup directory, and deletes such folders by path. backupDatabase reads the directory from
 * AppConfig and the DataSource from RepositoryManager, so both must be set up before it is called.
 */
package com.cytatix.rpc.central.db;

import com.cytatix.rpc.central.config.AppConfig;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Backup {
    private static final Logger logger = LoggerFactory.getLogger(Backup.class);

    public Backup(){}

    public void backupDatabase(){
        String backupPath = AppConfig.getAppConfig().getBackupDirectory();

        //Check if backup directory exists, create if not
        File directory = new File(backupPath);
        if(!directory.exists()){
            // mkdir creates only the last path element and ignores its result, so the parent of
            // the backup path must already exist.
            directory.mkdir();
        }

        //Build timestamped backup name
        final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMdd.HHmmss");
        // The pattern gives names of the form rpc-central.db.yyyyMMdd.HHmmss.bak, so two backups
        // taken within the same second get the same name.
        String backupName = directory.getAbsolutePath() + "/rpc-central.db." + FORMAT.format(new Date()) + ".bak";

        DataSource dataSource = RepositoryManager.getRepositoryManager().getDataSource();

        logger.info("Creating database backup : {}", backupName);

        try {
            java.sql.Connection dbConnection = dataSource.getConnection();
            // Derby's SYSCS_BACKUP_DATABASE copies the database into the named directory while the
            // database stays online.
            CallableStatement cs = dbConnection.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
            cs.setString(1, backupName);
            cs.execute();
            cs.close();
            dbConnection.close();
            logger.info("Creating database backup done : {}", backupName);
        }catch(SQLException exception){
            throw new RuntimeException(exception);
        }
    }

    /**
     * Removes a backup folder given its path. A null argument, a missing path or a plain file is
     * ignored, and deleteQuietly swallows any errors during deletion.
     */
    public void deleteBackupDb(String dbName){
        if(dbName == null){
            return;
        }

        File backupDir = FileUtils.getFile(dbName);

        if(backupDir.exists() && backupDir.isDirectory()){
            FileUtils.deleteQuietly(backupDir);
        }
    }


}

/*
 * Spring component that takes rpc.* property values by field injection and returns them through
 * getters. Its private constructor stores the instance in a static field, so code outside Spring
 * can reach the same bean through getAppConfig(). That call returns null until Spring has built
 * the bean. Because field injection happens after construction, the getters also return null until
 * injection is done.
 */
package com.cytatix.rpc.central.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AppConfig {
    /**
     * The three directory fields are public, so callers can read or overwrite them directly as
     * well as through the getters.
     */
    @Value("${rpc.export.location}")
    public String exportDirectory;

    @Value("${rpc.upload.location}")
    public String uploadDirectory;

    @Value("${rpc.backup.location}")
    public String backupDirectory;

    @Value("${rpc.config.location}")
    private String configDirectory;

    @Value("${rpc.syncfile.location}")
    private String syncFileDirectory;

    @Value("${rpc.szrm.filename}")
    private String szrmFilename;

    @Value("${rpc.moduleref.filename}")
    private String modulerefFilename;

    @Value("${rpc.connection.filename}")
    private String connectionFilename;

    @Value("${rpc.query.inpredicate.max-entries}")
    private Integer inPredicateMaxEntries;

    @Value("${rpc.backserver.url}")
    private String server_url;

    /**
     * Written by each constructor call, so if more than one instance were ever built, the last one
     * wins.
     */
    private static AppConfig config = null;

    private AppConfig(){
        config = this;
    }

    /**
     * Returns the instance registered by the constructor, so callers must run after Spring has
     * created this bean.
     */
    public static AppConfig getAppConfig(){
        return config;
    }


    public String getExportDirectory(){
        return exportDirectory;
    }

    public String getUploadDirectory(){
        return uploadDirectory;
    }

    public String getBackupDirectory(){
        return backupDirectory;
    }

    public String getConfigDirectory(){
        return configDirectory;
    }

    public String getSyncFileDirectory(){
        return syncFileDirectory;
    }

    public String getSzrmFilename(){
        return szrmFilename;
    }

    public String getModulerefFilename(){
        return modulerefFilename;
    }

    public String getConnectionFilename(){
        return connectionFilename;
    }

    public Integer getInPredicateMaxEntries() {
        return inPredicateMaxEntries;
    }

    public String getServerUrl() {
        return server_url;
    }
}

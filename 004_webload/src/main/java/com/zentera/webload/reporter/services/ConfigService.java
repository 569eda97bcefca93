/*
 * Gives the server the database connection settings, folders, base URI, AWS queue settings and
 * licence checks it needs. ConfigServiceImpl reads these from one properties file and asks the
 * importer in the bin folder about licences.
 */
package com.zentera.webload.reporter.services;

import com.zentera.webload.reporter.services.exceptions.LicenseException;

import java.io.File;

/**
 * The dashboard server's settings, and the licence checks of the installation.
 */
public interface ConfigService {
    /**
     * The folder of the importer that the licence checks run.
     */
    File getBinDir();

    String getDriver();

    String getHost();

    String getPort();

    String getName();

    String getUser();

    String getPassword();

    /**
     * The root folder of the server's data; several defaults in ConfigServiceImpl are placed under
     * it.
     */
    File getDataRoot();

    /**
     * Per-organization folders, which ConfigServiceImpl creates when they are missing.
     */
    File getResourcesRoot(int orgId);

    File getUploadRoot(int orgId);

    /** The server's base URI, ending in "/". */
    String getBaseUri();

    String getDocRoot();

    String getCloudsDataPath();

    /** The file of the licence granted on a marketplace subscription. */
    String getLicenseDataPath();

    /** AWS settings; null when the server is not in the marketplace. */
    String getAccessKey();

    String getSecretKey();

    String getRegion();

    String getQueueUrl();

    /** The AWS endpoint to use instead of the region's; null for the region's own. */
    String getAwsEndpoint();

    /** SaaS mode: sessions run against each customer's hours licence. */
    boolean trackUsage();

    /** The number of load sessions the installation's licence allows to run; 0 when none. */
    Integer hasWaveExecutionLicense();

    /** Throws a 403 DashboardException unless the installation is licensed to read the dashboard. */
    void checkDashboardReadLicense();

    /** The installation's licence, as JSON. */
    String checkLocalLicense() throws LicenseException;
}

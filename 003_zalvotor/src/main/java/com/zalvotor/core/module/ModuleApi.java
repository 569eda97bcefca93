/*
 * Gives implementers default accessors that all resolve through context(). context() reads the
 * global context from ZalvotorApp instead of a stored field, so implementers need no reference of
 * their own. Each call returns whatever the context currently holds, so a module accessor returns
 * what that context getter yields, which may be null if that module is not yet set.
 */
package com.zalvotor.core.module;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.module.auth.AuthModule;
import com.zalvotor.core.module.network.NetworkModule;
import com.zalvotor.core.module.org.OrgModule;
import com.zalvotor.core.module.parameter.ParameterModule;
import com.zalvotor.core.module.storage.StorageModule;
import com.zalvotor.ui.ZalvotorApp;

import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Application module api for default method declarations to be used by application module classes.
 */
public interface ModuleApi {

    default ApplicationContext context() {
        // Overrides of context() change where every other default method here looks, since they
        // all call it.
        return ZalvotorApp.context();
    }

    default ScheduledExecutorService executor() {
        return context().getExecutor();
    }

    default AuthModule auth() {
        return context().getAuthModule();
    }

    default Properties config() {
        return context().getConfiguration();
    }

    default NetworkModule network() {
        return context().getNetworkModule();
    }

    default OrgModule org() {
        return context().getOrgModule();
    }

    default ParameterModule parameter() {
        return context().getParameterModule();
    }

    default StorageModule storage() {
        return context().getStorageModule();
    }

    default String getVersion() {
        // Returns null when the "version" key is missing from the configuration, as
        // Properties.getProperty does.
        return config().getProperty("version");
    }

}

/*
 * Holds fixed settings for a Derby network server on localhost and builds a Hikari connection pool
 * from them on demand. The static block fills the shared HikariConfig once, at class load.
 * EntityManagerFactoryHelper reads its user, driver and URL from this config. The config carries
 * no password, so those callers supply their own.
 */
package com.cytatix.rpc.cbackinstallhelper;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.hibernate.cfg.Configuration;

public class DataSourceHelper {
    private static HikariConfig hikariConfig = null;
    private static Configuration configuration = null;
    private static DataSource dataSource = null;

    public static final String databaseUrl ="jdbc:derby://localhost:1527/db/rpccentral";
    public static final String driverClassName = "org.apache.derby.jdbc.ClientDriver";
    public static final String user = "rpc";

    private DataSourceHelper() {
    }

    static {
        hikariConfig = new HikariConfig();
        hikariConfig.setJdbcUrl(databaseUrl);
        hikariConfig.setDriverClassName(driverClassName);
        hikariConfig.setUsername(user);


    }

    public static Connection getConnection() throws SQLException {
    	// The pool is built on the first call and reused by every later call.
    	if (dataSource == null) {
    		dataSource = new HikariDataSource(hikariConfig);
    	}
    	return dataSource.getConnection();
    }

    public static HikariConfig getHikariConfig() {
        return hikariConfig;
    }

    public static Configuration getConfiguration() {
        return configuration;
    }
}

/*
 * Builds and caches one Tomcat JDBC connection pool for each named DataSource entry in the
 * manager's configuration. It also picks one of those pools as the default through the
 * DefaultDataSource entry. getDataSource(name) refreshes the configuration with update() and then
 * returns a cached pool, or reads the DataSource.<name> node, fills in defaults for absent numbers
 * and stores the new pool. doReload and getDataSource() resolve the default through that same
 * method. Both getDataSource methods and close lock on the manager, and after close() the next
 * request builds fresh pools.
 */
package com.tellelor.wak.mgr;

import com.tellelor.dictionary.DictionaryNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Application level object that manages data source declared in configuration
 * file. Default data source is identified by DefaultDataSource entry that is
 * a pointer to identified DataSource declared in same file.
 */
public class DataSourceManager extends AbstractWakManager {
    /**
     * Pools already built, keyed by the name as passed to getDataSource(name); close() empties it.
     */
    private Map<String, DataSource> dataSources = new HashMap<>();
    /**
     * Points at one of the pools in dataSources; it is null until DefaultDataSource is resolved,
     * and again after close().
     */
    private DataSource defaultDataSource;

    private static DataSourceManager instance;

    @Override
    protected void doReload() throws Exception {
        // Only resolves the default when none is set, so a reload keeps the existing default pool.
        // An absent or empty DefaultDataSource leaves it null, and getDataSource() then throws.
        if (defaultDataSource == null) {
            String source = getConfig().getStringIgnoreCase("DefaultDataSource");
            if (source != null && !source.isEmpty()) {
                defaultDataSource = getDataSource(source);
            }
        }
    }

    public synchronized DataSource getDataSource() throws Exception {
        update();
        // after close() the default pool is built again from the configuration
        if (defaultDataSource == null) {
            doReload();
        }
        if (defaultDataSource == null) {
            throw new Exception("DefaultDataSource is not defined in config file (wak.dic)");
        }
        return defaultDataSource;
    }

    public synchronized DataSource getDataSource(String name) throws Exception {
        update();
        DataSource ds = dataSources.get(name);
        if (ds != null) {
            return ds;
        }

        // On a cache miss the settings come from the child node DataSource.<name>, e.g.
        // DataSource.main for the name main.
        DictionaryNode dsNode = getConfig().getChild("DataSource." + name);
        if (dsNode == null) {
            throw new Exception("Connection named " + name + " is not defined in config file (wak.dic)");
        }

        String driverClassName = dsNode.getStringIgnoreCase("DriverClass");
        // Loads the driver class so its static initialisation runs before the pool opens
        // connections; an empty DriverClass skips this.
        if (driverClassName != null && !driverClassName.isEmpty()) {
            Class.forName(driverClassName);
        }
        String url = dsNode.getStringIgnoreCase("Url");
        String userName = dsNode.getStringIgnoreCase("UserName");
        String password = dsNode.getStringIgnoreCase("Password");
        String testSQL = dsNode.getStringIgnoreCase("TestSQL");
        if (testSQL == null || testSQL.isEmpty()) {
            testSQL = "SELECT 1 FROM DUAL";
        }

        int maxSize = 20;
        // Integer.parseInt throws NumberFormatException both for a null (absent) value and for a
        // non-numeric one, so either case keeps the default of 20 and prints the trace. The next
        // four blocks follow the same pattern.
        try {
            maxSize = Integer.parseInt(dsNode.getStringIgnoreCase("MaxSize"));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        int minSize = 5;
        try {
            minSize = Integer.parseInt(dsNode.getStringIgnoreCase("MinSize"));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        int checkoutTimeout = 5000;
        try {
            checkoutTimeout = Integer.parseInt(dsNode.getStringIgnoreCase("CheckoutTimeout"));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        // The default is 43200 seconds, or 12 hours, before a checked-out connection counts as
        // abandoned and is reclaimed.
        int removeAbandonedTimeout = 60 * 60 * 12;
        try {
            removeAbandonedTimeout = Integer.parseInt(dsNode.getStringIgnoreCase("RemoveAbandonedTimeout"));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        int suspectTimeout = 300;
        try {
            suspectTimeout = Integer.parseInt(dsNode.getStringIgnoreCase("SuspectTimeout"));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        // This subclass forces auto-commit on each connection it hands out, so a connection that
        // an earlier borrower returned with auto-commit off is switched back before reuse.
        org.apache.tomcat.jdbc.pool.DataSource pds = new org.apache.tomcat.jdbc.pool.DataSource() {
            @Override
            public Connection getConnection() throws SQLException {
                Connection cn = super.getConnection();
                if (!cn.getAutoCommit()) {
                    cn.setAutoCommit(true);
                }
                return cn;
            }

            @Override
            public Connection getConnection(String username, String password) throws SQLException {
                Connection cn = super.getConnection(username, password);
                cn.setAutoCommit(true);
                return cn;
            }
        };
        pds.setDefaultAutoCommit(true);
        pds.setDriverClassName(driverClassName);
        pds.setUrl(url);
        pds.setUsername(userName);
        pds.setPassword(password);
        // With MinSize 5 and MaxSize 20, the pool opens 5 connections at start, keeps between 5
        // and 10 idle and allows at most 20 in use.
        pds.setInitialSize(minSize);
        pds.setMaxIdle(minSize * 2);
        pds.setMinIdle(minSize);
        pds.setMaxActive(maxSize);
        pds.setRemoveAbandonedTimeout(removeAbandonedTimeout);
        pds.setRemoveAbandoned(true);
        pds.setLogAbandoned(true);
        pds.setSuspectTimeout(suspectTimeout);
        // ConnectionState caches connection properties such as auto-commit to skip repeated driver
        // calls. StatementFinalizer closes any statements the borrower left open when the
        // connection is returned.
        pds.setJdbcInterceptors(
	    "org.apache.tomcat.jdbc.pool.interceptor.ConnectionState"
            + ";"
            + "org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer"
	);
        // Connections are validated with testSQL on return and while idle, at most once every
        // 120000 ms per connection. maxWait makes a borrower wait up to checkoutTimeout ms (5000
        // by default) for a free connection.
        pds.setTestOnReturn(true);
        pds.setTestWhileIdle(true);
        pds.setValidationQuery(testSQL);
        pds.setValidationInterval(120000);
        pds.setMaxWait(checkoutTimeout);

        dataSources.put(name, pds);
        return pds;
    }

    /**
     * The cast holds because getDataSource only ever stores Tomcat pool instances. Clearing the
     * map and the default makes the next request build a fresh pool.
     */
    public void close() {
        // Taking the same lock as getDataSource stops a pool from being built or handed out while
        // the existing ones are being closed.
        synchronized (this) {
            for (DataSource ds : dataSources.values()) {
                ((org.apache.tomcat.jdbc.pool.DataSource) ds).close();
            }
            dataSources.clear();
            defaultDataSource = null;
        }
    }

    /**
     * Lazily creates the shared manager; synchronized so that concurrent first calls get the same
     * object.
     */
    public synchronized static DataSourceManager getInstance() {
        if (instance == null) {
            instance = new DataSourceManager();
        }
        return instance;
    }

    /**
     * Replaces the shared manager without locking; passing null makes the next getInstance create
     * a new one.
     */
    public static void setInstance(DataSourceManager instance) {
        DataSourceManager.instance = instance;
    }
}

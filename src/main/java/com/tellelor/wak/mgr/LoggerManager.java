/*
 * Keeps the Logger classes listed under the Logger configuration node, not instances. It creates a
 * new logger for each createLogger call, initialised with the caller's connection and address and
 * with the application id fixed at construction. doReload validates into local variables,
 * requiring DefaultLogger to name a loaded class, before it swaps the fields, so a failed reload
 * leaves the previous classes in place. Lookups by name ignore case because both the keys and the
 * requested names are lower-cased.
 */
package com.tellelor.wak.mgr;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.Log;
import com.tellelor.util.ReflectionUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Application level object that maintains list of logger objects declared in
 * configuration file.
 */
public class LoggerManager extends AbstractWakManager {
    private static final java.util.logging.Logger logger = Log.getLogger();

    /**
     * Maps each lower-cased node name to its loaded class; the map is replaced as a whole on each
     * successful reload.
     */
    private Map<String, Class<Logger>> loggerClasses;
    private Class<Logger> defaultLoggerClass;

    /**
     * Passed to every logger's init; getInstance takes it from AdmHelper.
     */
    private String applicationId;

    private static LoggerManager instance;

    public LoggerManager(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    protected void doReload() throws Exception {
        Map<String, Class<Logger>> localLoggerClasses = new HashMap<>();

        DictionaryNode loggerListNode = getConfig().getChildIgnoreCase("Logger");
        if (loggerListNode != null) {
            for (DictionaryNode loggerNode : loggerListNode.getChildList()) {
                try {
                    Class<Logger> loggerClass = ReflectionUtil.loadClass(
                        loggerNode.getValue(), Logger.class);
                    // Only the class is stored here, so a class without a usable no-argument
                    // constructor loads fine and fails later in createLogger.
                    localLoggerClasses.put(loggerNode.getNodeName().toLowerCase(), loggerClass);
                } catch (Exception ex) {
                    // Classes that fail to load are skipped with a warning; the doubled quotes in
                    // the message print as single quotes.
                    ex.printStackTrace();
                    logger.log(Level.WARNING, "Creating Logger ''{0}'' failed, Logger ''{1}'' will be disabled",
                        new Object[] { loggerNode.getValue(), loggerNode.getNodeName() });
                }
            }
        }

        String defaultLoggerName = getConfig().getString("DefaultLogger");
        if (defaultLoggerName == null || defaultLoggerName.isEmpty()) {
            throw new Exception("Default logger is not declared");
        }

        Class<Logger> localDefaultLoggerClass = localLoggerClasses.get(defaultLoggerName.toLowerCase());
        if (localDefaultLoggerClass == null) {
            throw new Exception("Logger named '" + defaultLoggerName + "' is not declared");
        }

        loggerClasses = localLoggerClasses;
        defaultLoggerClass = localDefaultLoggerClass;
    }

    public Map<String, Class<Logger>> getLoggerClasses() throws Exception {
        update();
        return loggerClasses;
    }

    public Class<Logger> getLoggerClass(String name) throws Exception {
        update();
        // name must be non-null; an unknown name returns null.
        return loggerClasses.get(name.toLowerCase());
    }

    public Class<Logger> getLoggerClass() throws Exception {
        update();
        return defaultLoggerClass;
    }

    public Logger createLogger(Connection connection, String ipAddress) throws Exception {
        return createLogger(getLoggerClass(), connection, ipAddress);
    }

    /**
     * Unlike getLoggerClass(name), an unknown name throws here.
     */
    public Logger createLogger(String name, Connection connection, String ipAddress) throws Exception {
        Class<Logger> loggerClass = getLoggerClass(name);
        if (loggerClass == null) {
            throw new Exception("Logger " + name + " is not loaded");
        }
        return createLogger(loggerClass, connection, ipAddress);
    }

    /**
     * Each call returns a new, separate logger; nothing is cached or shared between callers.
     */
    public Logger createLogger(Class<Logger> loggerClass, Connection connection, String ipAddress) throws Exception {
        Logger localLogger = loggerClass.newInstance();
        localLogger.init(connection, applicationId, ipAddress);
        return localLogger;
    }

    /**
     * The first call needs AdmHelper to supply the application id; any exception from it
     * propagates, and instance stays null.
     */
    public synchronized static LoggerManager getInstance() throws Exception {
        if (instance == null) {
            instance = new LoggerManager(AdmHelper.getInstance().getApplicationId());
        }
        return instance;
    }

    public static void setInstance(LoggerManager instance) {
        LoggerManager.instance = instance;
    }
}

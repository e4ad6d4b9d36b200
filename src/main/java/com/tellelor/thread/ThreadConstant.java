/*
 * Holds the thread manager's shared constants: application name and version, numeric thread
 * commands and states, startup types, system message names and single-letter action codes.
 */
package com.tellelor.thread;

public class ThreadConstant {
    public static String APP_NAME = "FTL thread management framework";
    public static String APP_VERSION = "1.0.0";

    /**
     * Command codes reuse 0 to 2, as the state codes below do, so a value only has meaning within
     * its own group.
     */
    public static final int THREAD_NONE = 0;
    public static final int THREAD_START = 1;
    public static final int THREAD_STOP = 2;

    public static final int THREAD_INIT = 0;
    public static final int THREAD_ACTIVE = 1;
    public static final int THREAD_INACTIVE = 2;
    public static final int THREAD_STOPPED = 3;
    public static final int THREAD_SCHEDULING = 4;

    /**
     * Startup types are strings, not ints, so they must be compared with equals.
     */
    public static final String STARTUP_TYPE_DISABLED = "0";
    public static final String STARTUP_TYPE_AUTOMATIC = "1";
    public static final String STARTUP_TYPE_MANUAL = "2";

    /**
     * Every system name is the ThreadManager prefix followed by the operation.
     */
    public static final String SYSTEM_THREAD_START_IMMEDIATE = "ThreadManager.StartImmediate";
    public static final String SYSTEM_THREAD_START = "ThreadManager.Start";
    public static final String SYSTEM_THREAD_STOP = "ThreadManager.Stop";
    public static final String SYSTEM_THREAD_DESTROY = "ThreadManager.Destroy";
    public static final String SYSTEM_THREAD_SHUTDOWN = "ThreadManager.Shutdown";
    public static final String SYSTEM_THREAD_KICK = "ThreadManager.Kick";
    public static final String SYSTEM_THREAD_LOGIN = "ThreadManager.Login";
    public static final String SYSTEM_THREAD_LOG = "ThreadManager.ThreadLog";
    public static final String SYSTEM_THREAD = "ThreadManager.Thread";
    public static final String SYSTEM_THREAD_UPDATE_PARAMETER = "ThreadManager.UpdateThreadParameter";

    /**
     * Single-letter codes for the insert, update, delete, select and execute actions.
     */
    public static final String ACTION_INSERT = "I";
    public static final String ACTION_UPDATE = "U";
    public static final String ACTION_DELETE = "D";
    public static final String ACTION_SELECT = "S";
    public static final String ACTION_EXECUTE = "E";

    /**
     * Private, so the class is used only through its static members.
     */
    private ThreadConstant() {
    }
}

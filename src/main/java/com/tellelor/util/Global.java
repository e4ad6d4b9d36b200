package com.tellelor.util;

import java.text.DecimalFormat;

/**
 * Application wide settings shared by every part of the program.
 */
public class Global {
    public static String ENCODING = "UTF-8";
    public static String DATE_FORMAT = "dd/MM/yyyy";
    public static String TIME_FORMAT = "HH:mm:ss";
    public static String DATE_TIME_FORMAT = "dd/MM/yyyy HH:mm:ss";
    public static DecimalFormat NUMBER_FORMAT = new DecimalFormat("#,##0.##");
    /**
     * SQL expression written where a date is not known yet (a queued mail's sent time).
     */
    public static String NULL_DATE_SQL = "NULL";
    public static String APP_NAME;
    public static String APP_VERSION;
    /**
     * Folder, ending with a separator, that action configurations and wak.dic are read from.
     */
    public static String RESOURCE_DIR = "";

    private Global() {
    }
}

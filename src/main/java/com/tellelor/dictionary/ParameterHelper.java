/*
 * Validates raw parameter text and converts it to numbers, dates, folders, classes, resources or
 * booleans. The numeric loaders all go through one parse that reads the text as a long or a double
 * and checks it against the bounds its caller passes in. The date loaders go through parseDate.
 * Each failure carries the parameter name as the exception's parameter. loadDirectory, loadClass
 * and loadResource first call loadMandatory, so an absent value fails before any file, class or
 * resource lookup.
 */
package com.tellelor.dictionary;

import com.tellelor.util.AppException;
import com.tellelor.util.DateUtil;
import com.tellelor.util.Global;
import com.tellelor.util.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Checks and converts parameter values. Each failure is an AppException whose message names the
 * parameter. An absent number counts as 0.
 */
public class ParameterHelper {

    public static String loadMandatory(String paramName, String value) throws AppException {
        // Null and the empty string both fail, but a value of only blanks passes, unlike in parse
        // where it counts as 0.
        if (value == null || value.isEmpty()) {
            throw new AppException("Value of " + paramName + " is mandatory", paramName);
        }
        return value;
    }

    public static int loadInteger(String paramName, String value) throws AppException {
        return (int) parse(paramName, value, false, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public static long loadLong(String paramName, String value) throws AppException {
        return (long) parse(paramName, value, false, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public static double loadDouble(String paramName, String value) throws AppException {
        return parse(paramName, value, true, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public static int loadUnsignedInteger(String paramName, String value) throws AppException {
        return (int) parse(paramName, value, false, 0, Integer.MAX_VALUE);
    }

    public static long loadUnsignedLong(String paramName, String value) throws AppException {
        return (long) parse(paramName, value, false, 0, Long.MAX_VALUE);
    }

    public static double loadUnsignedDouble(String paramName, String value) throws AppException {
        return parse(paramName, value, true, 0, Double.MAX_VALUE);
    }

    /**
     * Every numeric loader returns through a double, and the integer loaders cast it back after
     * the range test.
     */
    private static double parse(String paramName, String value, boolean decimal, double min, double max) throws AppException {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        double result;
        try {
            // Non-decimal callers use Long.parseLong even for an int, so "1.5" fails here as not a
            // number, while "3000000000" parses and is then rejected by the range test below.
            result = decimal ? Double.parseDouble(value.trim()) : Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            throw new AppException("Value of " + paramName + " should be a number", paramName);
        }
        if (result < min || result > max) {
            // The bounds are printed as doubles, so an int overflow reads as between
            // -2.147483648E9 and 2.147483647E9.
            throw new AppException("Value of " + paramName + " should be between " + min + " and " + max, paramName);
        }
        return result;
    }

    public static Date loadDate(String paramName, String value) throws AppException {
        return parseDate(paramName, value, Global.DATE_FORMAT);
    }

    public static Date loadTime(String paramName, String value) throws AppException {
        return parseDate(paramName, value, Global.TIME_FORMAT);
    }

    public static String loadCustomDate(String paramName, String mask, String value) throws AppException {
        // This only validates: the caller gets its own text back, not a parsed date.
        parseDate(paramName, value, mask);
        return value;
    }

    private static Date parseDate(String paramName, String value, String mask) throws AppException {
        // Null is rejected before DateUtil is called, and toDate runs only on text that isDate
        // accepted.
        if (value == null || !DateUtil.isDate(value, mask)) {
            throw new AppException("Value of " + paramName + " should be a date in format " + mask, paramName);
        }
        return DateUtil.toDate(value, mask);
    }

    /**
     * The folder path with a trailing separator; the folder is created when mkdir and made
     * writable when chmod.
     */
    public static String loadDirectory(String paramName, String value, boolean mkdir, boolean chmod) throws AppException {
        loadMandatory(paramName, value);
        File folder = new File(value);
        // An existing folder is used as it is, and failing to create a missing one is the only
        // error raised here.
        if (mkdir && !folder.exists() && !folder.mkdirs()) {
            throw new AppException("Folder " + value + " of " + paramName + " can not be created", paramName);
        }
        if (chmod && folder.exists()) {
            folder.setWritable(true);
        }
        // Example: "out" becomes "out" plus the platform separator, while "out/" is kept as it is.
        return value.endsWith("/") || value.endsWith(File.separator) ? value : value + File.separator;
    }

    /**
     * A new instance of the class named by the value.
     */
    public static Object loadClass(String paramName, String value) throws AppException {
        try {
            return Class.forName(loadMandatory(paramName, value)).getDeclaredConstructor().newInstance();
        } catch (AppException ex) {
            // The mandatory check's own exception passes through unwrapped, so its message stays
            // about the missing value rather than about the class.
            throw ex;
        } catch (Exception ex) {
            throw new AppException("Value of " + paramName + " should name a class: " + ex, paramName);
        }
    }

    public static String loadResource(String paramName, String value) throws AppException {
        try {
            // A null result from the lookup counts as not found, and a read failure gets its own
            // message.
            if (UrlUtil.getResource(loadMandatory(paramName, value)) == null) {
                throw new AppException("Resource " + value + " of " + paramName + " is not found", paramName);
            }
        } catch (IOException ex) {
            throw new AppException("Resource " + value + " of " + paramName + " can not be read", paramName);
        }
        return value;
    }

    /**
     * "true" or "1", ignoring case; anything else, absent or empty too, is false.
     */
    public static boolean loadBoolean(String paramName, String value) throws AppException {
        // Surrounding blanks are ignored, so " TRUE " and "1" are true, and nothing here throws.
        return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1"));
    }
}

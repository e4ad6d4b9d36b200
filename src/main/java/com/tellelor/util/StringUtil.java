package com.tellelor.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * String helpers. Every separator and search text is taken literally, never as a regex.
 */
public class StringUtil {

    public static String nvl(Object o, String def) {
        return o == null ? def : o.toString();
    }

    /**
     * As nvl, and an empty text gives the default too.
     */
    public static String nvlEx(Object o, String def) {
        return o == null || o.toString().isEmpty() ? def : o.toString();
    }

    /**
     * Splits a comma separated list; tokens are trimmed and empty tokens dropped. Null gives an
     * empty list. The list may be changed by the caller.
     */
    public static List<String> toStringVector(String s) {
        List<String> result = new ArrayList<>();
        if (s == null) {
            return result;
        }
        for (String token : toStringVector(s, ",")) {
            token = token.trim();
            if (!token.isEmpty()) {
                result.add(token);
            }
        }
        return result;
    }

    /**
     * Splits on a literal separator and keeps every token as it is.
     */
    public static List<String> toStringVector(String s, String separator) {
        List<String> result = new ArrayList<>();
        if (s == null) {
            return result;
        }
        int start = 0;
        int index;
        while ((index = s.indexOf(separator, start)) >= 0) {
            result.add(s.substring(start, index));
            start = index + separator.length();
        }
        result.add(s.substring(start));
        return result;
    }

    /**
     * Splits on a character, keeping empty tokens, the trailing one too, untrimmed.
     */
    public static List<String> toStringVector(String s, char separator) {
        return toStringVector(s, String.valueOf(separator));
    }

    public static String[] toStringArray(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        return toStringVector(s).toArray(new String[0]);
    }

    public static String format(Date date, String mask) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(mask).format(date);
    }

    public static String join(Collection<?> values) {
        return join(values, ",");
    }

    public static String join(Collection<?> values, String separator) {
        StringBuilder result = new StringBuilder();
        for (Iterator<?> i = values.iterator(); i.hasNext();) {
            result.append(i.next());
            if (i.hasNext()) {
                result.append(separator);
            }
        }
        return result.toString();
    }

    public static String join(Object[] values, String separator) {
        return join(Arrays.asList(values), separator);
    }

    /**
     * Replaces every occurrence of a literal text. A null source gives null, a null replacement
     * removes the text.
     */
    public static String replaceAll(String s, String from, String to) {
        if (s == null || from == null || from.isEmpty()) {
            return s;
        }
        return s.replace(from, to == null ? "" : to);
    }

    /**
     * Replaces each $Key$ with the value of that key.
     */
    public static String replaceAll(String s, Map<?, ?> values) {
        if (s == null || values == null) {
            return s;
        }
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            s = replaceAll(s, "$" + entry.getKey() + "$", String.valueOf(entry.getValue()));
        }
        return s;
    }

    /**
     * Replaces the i-th occurrence of token with the i-th value.
     */
    public static String replaceAll(String s, String token, List<String> values) {
        if (s == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int start = 0;
        int index;
        int i = 0;
        while (i < values.size() && (index = s.indexOf(token, start)) >= 0) {
            result.append(s, start, index).append(values.get(i++));
            start = index + token.length();
        }
        return result.append(s.substring(start)).toString();
    }

    public static String replaceAllIgnoreCase(String s, String from, String to) {
        if (s == null || from == null || from.isEmpty()) {
            return s;
        }
        if (to == null) {
            to = "";
        }
        String lower = s.toLowerCase();
        String lowerFrom = from.toLowerCase();
        StringBuilder result = new StringBuilder();
        int start = 0;
        int index;
        while ((index = lower.indexOf(lowerFrom, start)) >= 0) {
            result.append(s, start, index).append(to);
            start = index + from.length();
        }
        return result.append(s.substring(start)).toString();
    }

    public static byte[] hexStringToByteArray(String s) {
        s = s.trim();
        byte[] result = new byte[s.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    public static String byteArrayToHexString(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte b : data) {
            result.append(String.format("%02X", b & 0xff));
        }
        return result.toString();
    }
}

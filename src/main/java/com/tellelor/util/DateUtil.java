/*
 * Shifts dates by days, months or years through Calendar, parses strings strictly against a
 * SimpleDateFormat mask, and resets the smaller fields of a date to their minimum.
 */
package com.tellelor.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic and strict parsing.
 */
public class DateUtil {

    public static Date addDay(Date date, int count) {
        return add(date, Calendar.DATE, count);
    }

    public static Date addMonth(Date date, int count) {
        return add(date, Calendar.MONTH, count);
    }

    public static Date addYear(Date date, int count) {
        return add(date, Calendar.YEAR, count);
    }

    /**
     * Calendar clamps the day when the target month is shorter: addMonth of 31 January by 1 gives
     * the last day of February.
     */
    private static Date add(Date date, int field, int count) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, count);
        return calendar.getTime();
    }

    /**
     * A null value or any mismatch gives false instead of an exception.
     */
    public static boolean isDate(String value, String mask) {
        try {
            parse(value, mask);
            return true;
        } catch (ParseException ex) {
            return false;
        }
    }

    /**
     * Parses strictly; a value that does not match the mask throws IllegalArgumentException.
     */
    public static Date toDate(String value, String mask) {
        try {
            return parse(value, mask);
        } catch (ParseException ex) {
            throw new IllegalArgumentException("Value '" + value + "' does not match date format " + mask, ex);
        }
    }

    private static Date parse(String value, String mask) throws ParseException {
        if (value == null) {
            throw new ParseException("null", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(mask);
        // Without strict mode "31/02/2024" under dd/MM/yyyy would roll over into March instead of
        // failing.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        // With a ParsePosition, parse returns null on failure instead of throwing, so the check
        // below decides.
        Date result = format.parse(value, position);
        // The whole string must be consumed: "01/02/2024x" parses a date but stops before the x,
        // so it is rejected.
        if (result == null || position.getIndex() != value.length()) {
            throw new ParseException(value, position.getErrorIndex());
        }
        return result;
    }

    /**
     * Midnight of the given day.
     */
    public static Date trim(Date date) {
        return trim(date, Calendar.HOUR_OF_DAY);
    }

    /**
     * Sets the given field and every smaller one to its minimum: DATE gives the first day of the
     * month at midnight, MONTH the first of January.
     */
    public static Date trim(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Fields from largest to smallest; every field from the given one onward is reset, so a
        // field not in this list, such as YEAR, resets nothing.
        int[] fields = {Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
        boolean reached = false;
        for (int f : fields) {
            reached = reached || f == field;
            if (reached) {
                calendar.set(f, calendar.getActualMinimum(f));
            }
        }
        return calendar.getTime();
    }
}

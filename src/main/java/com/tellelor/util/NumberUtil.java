/*
 * Checks and converts number strings, either as plain whole numbers or by a DecimalFormat pattern
 * that must match the whole trimmed value.
 */
package com.tellelor.util;

import java.text.DecimalFormat;
import java.text.ParsePosition;

/**
 * Number checks used by validation and condition building.
 */
public class NumberUtil {

    /**
     * True for an optionally signed whole number.
     */
    public static boolean isNumber(String value) {
        // "+12" and "-3" pass; "1.5", "" and null do not.
        return value != null && value.matches("[-+]?\\d+");
    }

    public static boolean isNumber(String value, String decimalFormat) {
        return parse(value, decimalFormat) != null;
    }

    public static double toNumber(String value, String decimalFormat) throws Exception {
        Number result = parse(value, decimalFormat);
        if (result == null) {
            throw new Exception("Value '" + value + "' does not match number format " + decimalFormat);
        }
        return result.doubleValue();
    }

    private static Number parse(String value, String decimalFormat) {
        // Null or blank input counts as not a number.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        ParsePosition position = new ParsePosition(0);
        Number result = new DecimalFormat(decimalFormat).parse(value.trim(), position);
        // "12abc" with "#,##0" stops parsing at index 2, short of length 5, so it is rejected.
        return position.getIndex() == value.trim().length() ? result : null;
    }
}

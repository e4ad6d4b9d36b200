package com.tellelor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Escaping for HTML, Java/JavaScript string literals, SQL literals and URLs.
 */
public class StringEscapeUtil {

    public static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        // Each char maps to itself or to one entity: "a<b" gives "a&lt;b", and an already escaped
        // "&lt;" gives "&amp;lt;".
        StringBuilder result = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '&': result.append("&amp;"); break;
                case '"': result.append("&quot;"); break;
                case '\'': result.append("&#39;"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Escapes quotes, backslashes and control characters; non-ASCII characters become \\uXXXX.
     */
    public static String escapeJava(String s) {
        return escape(s, true);
    }

    /**
     * As escapeJava, but keeps non-ASCII characters as they are.
     */
    public static String escapeJavaIgnoreWideCharacter(String s) {
        return escape(s, false);
    }

    private static String escape(String s, boolean escapeWide) {
        if (s == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': result.append("\\\\"); break;
                case '"': result.append("\\\""); break;
                case '\'': result.append("\\'"); break;
                case '\n': result.append("\\n"); break;
                case '\r': result.append("\\r"); break;
                case '\t': result.append("\\t"); break;
                case '\b': result.append("\\b"); break;
                case '\f': result.append("\\f"); break;
                default:
                    if (c < 32 || (escapeWide && c > 126) || c == '\u2028' || c == '\u2029') {
                        result.append(String.format("\\u%04x", (int) c));
                    } else {
                        result.append(c);
                    }
            }
        }
        return result.toString();
    }

    public static String unescapeJava(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A trailing lone backslash is copied as it is.
            if (c != '\\' || i + 1 >= s.length()) {
                result.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': result.append('\n'); break;
                case 'r': result.append('\r'); break;
                case 't': result.append('\t'); break;
                case 'b': result.append('\b'); break;
                case 'f': result.append('\f'); break;
                case 'u':
                    if (i + 4 < s.length()) {
                        result.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    }
                    result.append(n);
                    break;
                // Other escapes drop the backslash: backslash-quote gives a quote, and two
                // backslashes give one.
                default: result.append(n);
            }
        }
        return result.toString();
    }

    public static String escapeSql(String s) {
        // Doubles each single quote: O'Brien gives O''Brien.
        return s == null ? null : s.replace("'", "''");
    }

    public static String escapeUrl(String s) {
        try {
            // Uses form encoding in Global.ENCODING, so a space gives '+'. An unsupported charset
            // becomes an unchecked IllegalStateException.
            return s == null ? null : URLEncoder.encode(s, Global.ENCODING);
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

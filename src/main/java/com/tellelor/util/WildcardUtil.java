/*
 * Turns a wildcard into a regular expression char by char and tests whether the whole name
 * matches. The two-argument form is case-sensitive.
 */
package com.tellelor.util;

import java.util.regex.Pattern;

/**
 * Matches names against wildcards: '*' any run of characters, '?' one character.
 */
public class WildcardUtil {

    public static boolean match(String wildcard, String name) {
        return match(wildcard, name, true);
    }

    public static boolean match(String wildcard, String name, boolean caseSensitive) {
        StringBuilder regex = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                // Other chars are quoted, so "*.txt" matches "a.txt" but not "a.txt.bak".
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets the wildcards match line breaks too.
        int flags = caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE;
        return Pattern.compile(regex.toString(), flags).matcher(name).matches();
    }
}

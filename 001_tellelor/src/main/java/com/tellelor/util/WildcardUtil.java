package com.tellelor.util;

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
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        int flags = caseSensitive ? java.util.regex.Pattern.DOTALL : java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE;
        return java.util.regex.Pattern.compile(regex.toString(), flags).matcher(name).matches();
    }
}

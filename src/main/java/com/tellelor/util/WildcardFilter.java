/*
 * Accepts a name when it matches the wildcard. The folder passed with it is ignored, and matching
 * is always case-sensitive.
 */
package com.tellelor.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names that match a wildcard.
 */
public class WildcardFilter implements FilenameFilter {
    private final String wildcard;

    public WildcardFilter(String wildcard) {
        this.wildcard = wildcard;
    }

    @Override
    public boolean accept(File dir, String name) {
        return WildcardUtil.match(wildcard, name);
    }
}

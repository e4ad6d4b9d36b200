/*
 * Accepts a File only when it is an existing regular file whose name, not its path, matches the
 * wildcard, case-sensitively or not as set at construction.
 */
package com.tellelor.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files (not folders) whose name matches a wildcard.
 */
public class WildcardFileFilter implements FileFilter {
    private final String wildcard;
    private final boolean caseSensitive;

    public WildcardFileFilter(String wildcard, boolean caseSensitive) {
        this.wildcard = wildcard;
        this.caseSensitive = caseSensitive;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && WildcardUtil.match(wildcard, file.getName(), caseSensitive);
    }
}

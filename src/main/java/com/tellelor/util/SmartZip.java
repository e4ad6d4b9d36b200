/*
 * Compresses a file to gzip, expands a gzip file, or extracts the first file of a zip archive,
 * each by copying one stream into another.
 */
package com.tellelor.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Compresses and decompresses single files.
 */
public class SmartZip {

    public static void gzip(String source, String target) throws IOException {
        // Closing the GZIPOutputStream at the end of the block writes the gzip trailer; without it
        // the target is incomplete.
        try (InputStream in = new FileInputStream(source); OutputStream out = new GZIPOutputStream(new FileOutputStream(target))) {
            in.transferTo(out);
        }
    }

    public static void gunzip(String source, String target) throws IOException {
        try (InputStream in = new GZIPInputStream(new FileInputStream(source)); OutputStream out = new FileOutputStream(target)) {
            in.transferTo(out);
        }
    }

    /**
     * Extracts the first file entry of a zip archive to target.
     */
    public static void unzipOneFile(String source, String target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(source))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Directory entries are skipped; only the first file entry is extracted and any
                // later entries are ignored.
                if (!entry.isDirectory()) {
                    // The target file is created only once a file entry is found, so an archive
                    // without files leaves no empty target.
                    try (OutputStream out = new FileOutputStream(target)) {
                        in.transferTo(out);
                    }
                    return;
                }
            }
            // Reached only when the archive holds no entries, or only directory entries.
            throw new IOException("Zip file " + source + " holds no file");
        }
    }
}

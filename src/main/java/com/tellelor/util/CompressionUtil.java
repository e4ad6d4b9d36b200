package com.tellelor.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Builds a zip file from a template zip, replacing some of its entries.
 */
public class CompressionUtil {

    /**
     * Copies the template zip to outputPath; each entry named in entryNames takes the content
     * read from the URL at the same position instead.
     */
    public static void updateZipFileUsingUrls(URL template, String outputPath, List<String> entryNames, List<URL> entryData) throws IOException {
        try (ZipInputStream in = new ZipInputStream(template.openStream()); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputPath))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                int index = entryNames.indexOf(entry.getName());
                if (index >= 0) {
                    try (InputStream data = entryData.get(index).openStream()) {
                        data.transferTo(out);
                    }
                } else {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        }
    }
}

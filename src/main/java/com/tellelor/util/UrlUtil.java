package com.tellelor.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

/**
 * Resource lookup and URL reading.
 */
public class UrlUtil {

    /**
     * Finds a resource on the class path, else as a file; null when neither exists.
     */
    public static URL getResource(String path) throws IOException {
        String name = path.startsWith("/") ? path.substring(1) : path;
        URL url = UrlUtil.class.getClassLoader().getResource(name);
        if (url == null && new File(path).exists()) {
            url = new File(path).toURI().toURL();
        }
        return url;
    }

    /**
     * Reads the whole response body in the charset the response names, else Global.ENCODING.
     */
    public static String readUrlConnectionResponse(URLConnection connection) throws IOException {
        String charset = Global.ENCODING;
        String contentType = connection.getContentType();
        if (contentType != null && contentType.toLowerCase().contains("charset=")) {
            charset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).replaceAll("[\";].*", "").trim();
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), Charset.forName(charset));
        }
    }
}

/*
 * Reads every part of a multipart/form-data request once, in the constructor, into a map from name
 * to values, and answers parameter lookups from that map. isMultipart decides from the content
 * type whether a request needs this wrapper. getParameter and getParameterValues fall back to the
 * wrapped request for names no part carries, while getParameterMap and getParameterNames list only
 * the parts' fields.
 */
package com.tellelor.wak;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

/**
 * A multipart/form-data request whose form fields are read as parameters (Servlet 3.1 parts).
 * A file field's parameter is the submitted file name; its content is request.getPart(name).
 * The wrapped request still answers the query string's parameters.
 */
public class FileUploadWrapper extends HttpServletRequestWrapper {
    private final Map<String, String[]> parameters = new LinkedHashMap<>();

    public FileUploadWrapper(HttpServletRequest request) throws IOException, ServletException {
        super(request);
        // Set before getParts, so the multipart parsing that reads this attribute gets a config
        // whose location is the temp folder.
        request.setAttribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        // Text fields are decoded in the request's encoding, else UTF-8; an unknown charset name
        // throws.
        Charset charset = Charset.forName(request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding());
        for (Part part : request.getParts()) {
            String value;
            if (part.getSubmittedFileName() != null) {
                value = part.getSubmittedFileName();
            } else {
                try (InputStream in = part.getInputStream()) {
                    value = new String(in.readAllBytes(), charset);
                }
            }
            String[] old = parameters.get(part.getName());
            // A repeated name grows its array in order: two "tag" parts with a and b give {"a",
            // "b"}.
            String[] values = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
            values[values.length - 1] = value;
            parameters.put(part.getName(), values);
        }
    }

    public static boolean isMultipart(HttpServletRequest request) {
        // The prefix check ignores case, so "Multipart/Form-Data; boundary=x" counts.
        return request.getContentType() != null && request.getContentType().toLowerCase().startsWith("multipart/form-data");
    }

    @Override
    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        return values == null ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = parameters.get(name);
        return values != null ? values : super.getParameterValues(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }
}

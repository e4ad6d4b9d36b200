/*
 * Sets, reads and deletes cookies scoped to the application's context path, and finds the client's
 * address. Setting and deleting share addCookie, so both use the same path; a deletion therefore
 * matches the cookie it replaces.
 */
package com.tellelor.wak.mgr;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cookies of the application (path = context path) and the client's address.
 */
public class CookieHelper {
    /**
     * In seconds, about 31,536,000.
     */
    private static final int ONE_YEAR = 365 * 24 * 3600;

    /**
     * The client's address: the first X-Forwarded-For entry when a proxy set one, else the
     * connection's address.
     */
    public static String getRemoteAddr(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.trim().isEmpty()) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    public static void setCookie(HttpServletRequest request, HttpServletResponse response, String name, String value) {
        addCookie(request, response, name, value, ONE_YEAR);
    }

    public static String getCookieValue(HttpServletRequest request, String name, String defaultValue) {
        // getCookies() returns null when the request carries no cookies.
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                // Names match exactly, case included; the first such cookie is returned.
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return defaultValue;
    }

    public static void deleteCookie(HttpServletRequest request, HttpServletResponse response, String name) {
        // An empty value with max age 0 makes the browser drop the cookie with this name and path.
        addCookie(request, response, name, "", 0);
    }

    private static void addCookie(HttpServletRequest request, HttpServletResponse response, String name, String value, int maxAge) {
        Cookie cookie = new Cookie(name, value);
        // The root context path is the empty string, so "/" is used to cover the whole site.
        cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
        cookie.setMaxAge(maxAge);
        response.addCookie(cookie);
    }
}

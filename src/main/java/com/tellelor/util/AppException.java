package com.tellelor.util;

/**
 * An error carrying a message or a message code, with the values that the code's text is
 * formatted with.
 */
public class AppException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String[] params;

    public AppException(String codeOrMessage, String... params) {
        super(codeOrMessage);
        this.params = params == null ? new String[0] : params;
    }

    public String getCode() {
        return getMessage();
    }

    public String[] getParams() {
        return params;
    }
}

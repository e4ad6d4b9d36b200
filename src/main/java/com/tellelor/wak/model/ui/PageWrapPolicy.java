/*
 * Pairs a page with a URL pattern held as a compiled java.util.regex.Pattern, so the expression is
 * compiled before it is set; the page is an object reference.
 */
package com.tellelor.wak.model.ui;

import java.util.regex.Pattern;

/**
 * Action URLs matching the regex are shown inside the page.
 */
public class PageWrapPolicy {
    private int id;
    private Page page;
    private Pattern urlRegex;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public Pattern getUrlRegex() {
        return urlRegex;
    }

    public void setUrlRegex(Pattern urlRegex) {
        this.urlRegex = urlRegex;
    }
}

package com.tellelor.wak.model.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A page: a CMS page served at its uri, or the wrap page that action views are shown in. The
 * page actually shown (the applied page) may be another one chosen per user or per group.
 */
public class Page extends CodedEntity {
    private static final long serialVersionUID = 1L;

    private String title;
    private String domain;
    private String uri;
    private String metaKeyword;
    private String metaDescription;
    private String metaAuthor;
    private String metaCopyright;
    private int status;
    private Layout layout;
    private final Map<Integer, Page> userAppliedMap = new HashMap<>();
    private final Map<Integer, Page> groupAppliedMap = new HashMap<>();

    /**
     * The page applied for the user, else for the first of the groups (in list order) that has
     * one, else this page.
     */
    public Page getAppliedPage(int userId, List<Integer> groups) {
        Page page = userAppliedMap.get(userId);
        if (page == null && groups != null) {
            for (Integer group : groups) {
                page = groupAppliedMap.get(group);
                if (page != null) {
                    break;
                }
            }
        }
        return page == null ? this : page;
    }

    public Map<Integer, Page> getUserAppliedMap() {
        return userAppliedMap;
    }

    public Map<Integer, Page> getGroupAppliedMap() {
        return groupAppliedMap;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getMetaKeyword() {
        return metaKeyword;
    }

    public void setMetaKeyword(String metaKeyword) {
        this.metaKeyword = metaKeyword;
    }

    public String getMetaDescription() {
        return metaDescription;
    }

    public void setMetaDescription(String metaDescription) {
        this.metaDescription = metaDescription;
    }

    public String getMetaAuthor() {
        return metaAuthor;
    }

    public void setMetaAuthor(String metaAuthor) {
        this.metaAuthor = metaAuthor;
    }

    public String getMetaCopyright() {
        return metaCopyright;
    }

    public void setMetaCopyright(String metaCopyright) {
        this.metaCopyright = metaCopyright;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }
}

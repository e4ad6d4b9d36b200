/*
 * Places one module on one page at one position, with a title, a flag for showing that title, and
 * attribute and parameter strings. It holds references to the Page, Position and Module objects
 * rather than their ids, so the entry reflects whatever state those shared objects have. Unlike
 * the layout rows it does not extend CodedEntity, so it has no code or audit fields.
 */
package com.tellelor.wak.model.ui;

/**
 * A module placed on a page at a position.
 */
public class PageEntry {
    private int id;
    private String title;
    private boolean showTitle;
    private String attribute;
    private String parameter;
    private Page page;
    private Position position;
    private Module module;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }
}

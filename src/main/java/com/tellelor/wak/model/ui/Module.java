/*
 * Holds a content module row: HTML content and its module type, on top of the fields inherited
 * from CodedEntity. It shares its simple name with the admin Module class, so code using both has
 * to qualify one of them.
 */
package com.tellelor.wak.model.ui;

/**
 * A content module (HTML) placed on pages by their entries.
 */
public class Module extends CodedEntity {
    private static final long serialVersionUID = 1L;
    private String content;
    private ModuleType moduleType;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public void setModuleType(ModuleType moduleType) {
        this.moduleType = moduleType;
    }
}

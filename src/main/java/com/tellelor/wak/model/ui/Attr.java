/*
 * Describes one attribute of an attribute set and turns a raw input parameter into a string value.
 * The definition node carries the options Trim, UnescapeJava and ApplyCurrencyFormat, and
 * setDefinition reads them into three flags. extractValue picks a single value from an array, a
 * list or a plain object, then applies those flags through parse.
 */
package com.tellelor.wak.model.ui;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.mgr.DictionaryHelper;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class Attr {

    private Integer id;
    private AttrSet attrSet;
    private String code;
    private String name;
    private String description;
    private DictionaryNode definition;
    private boolean mandatory;
    private Date created;
    private String creator;
    private Date modified;
    private String modifier;

    /**
     * These flags default to false and only setDefinition sets them; the full constructor stores
     * the definition directly, so its options have no effect until setDefinition is called.
     */
    private boolean trim;
    private boolean unescapeJava;
    private boolean isNumber;

    public Attr() {
    }

    public Attr(Integer id, String code, Date created, String creator) {
        this.id = id;
        this.code = code;

        this.created = created;
        this.creator = creator;
    }

    public Attr(Integer id, AttrSet attrSet, String code, String name, String description, DictionaryNode definition, Date created, String creator, Date modified, String modifier) {
        this.id = id;
        this.attrSet = attrSet;
        this.code = code;
        this.name = name;
        this.description = description;
        this.definition = definition;

        this.created = created;
        this.creator = creator;

        this.modified = modified;
        this.modifier = modifier;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public AttrSet getAttrSet() {
        return attrSet;
    }

    public void setAttrSet(AttrSet attrSet) {
        this.attrSet = attrSet;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DictionaryNode getDefinition() {
        return definition;
    }

    /**
     * A null definition throws NullPointerException because its child nodes are read; each option
     * passes false as the default to DictionaryHelper.booleanValue.
     */
    public void setDefinition(DictionaryNode definition) throws Exception {
        this.definition = definition;

        this.trim = DictionaryHelper.booleanValue(null, definition.getChildIgnoreCase("Trim"), false);
        this.unescapeJava = DictionaryHelper.booleanValue(null, definition.getChildIgnoreCase("UnescapeJava"), false);
        // ApplyCurrencyFormat sets isNumber, which makes parse pass the value through
        // StringUtil.replaceAll with a comma and an empty string.
        this.isNumber = DictionaryHelper.booleanValue(null, definition.getChildIgnoreCase("ApplyCurrencyFormat"), false);
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public String extractValue(Map<String, Object> input, String parameterName) {
        String value;

        // A missing key or a null entry returns null before any parsing.
        Object obj = input.get(parameterName);
        if (obj == null) {
            return null;
        }

        value = null;

        // For an array or a list, only the first element is used, so {"q": ["a","b"]} yields "a";
        // an empty one leaves value null, and parse returns null.
        if (obj instanceof String[]) {
            String[] values = (String[]) obj;
            if (values.length > 0) {
                value = values[0];
            }
        } else if (obj instanceof List) {
            List values = (List) obj;
            if (values.size() > 0) {
                // A null first element becomes the text "null" through String.valueOf.
                value = String.valueOf(values.get(0));
            }
        } else {
            value = String.valueOf(obj);
        }

        return parse(value);
    }

    // Applies the trim, unescape and currency options taken from the definition
    private String parse(String value) {
        if (value == null) {
            return null;
        }

        // The steps run in a fixed order: trim, then unescape, then comma removal, each only when
        // its flag is set.
        if (trim) {
            value = value.trim();
        }

        if (unescapeJava) {
            value = StringEscapeUtil.unescapeJava(value);
        }

        if (isNumber) {
            value = StringUtil.replaceAll(value, ",", "");
        }

        return value;
    }

    @Override
    public String toString() {
        // Only id and name appear, e.g. Attr[id=7, name=null] when no name is set.
        StringBuilder result = new StringBuilder();
        result.append("Attr[");
        result.append("id=");
        result.append(this.id);
        result.append(", name=");
        result.append(this.name);
        result.append("]");
        return result.toString();
    }
}

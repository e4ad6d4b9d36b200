/*
 * Groups attributes and keeps them in a list plus two lookup maps, one keyed by id and one by
 * code. setAttrs rebuilds both maps from the list. Every read of the list or the maps first calls
 * AttrHelper.getInstance().update(), so reads can throw whatever that update throws.
 */
package com.tellelor.wak.model.ui;

import com.tellelor.wak.mgr.AttrHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttrSet {

    private Integer id;
    private String code;
    private String name;

    private Date created;
    private String creator;

    private Date modified;
    private String modifier;

    private List<Attr> attrs;

    /**
     * Both maps must match attrs; only setAttrs replaces them, and no method here adds a single
     * attribute.
     */
    private Map<Integer, Attr> attrsById;
    private Map<String, Attr> attrsByCode;


    /**
     * Starts with empty collections, so lookups on a fresh set find nothing instead of hitting
     * null fields.
     */
    public AttrSet() {
        attrs = new ArrayList<Attr>();

        attrsById = new HashMap<Integer, Attr>();
        attrsByCode = new HashMap<String, Attr>();
    }

    public AttrSet(Integer id, String code, Date created, String creator) {
        this();

        this.id = id;
        this.code = code;

        this.created = created;
        this.creator = creator;
    }

    public AttrSet(Integer id, String code, String name, Date created, String creator, Date modified, String modifier) {
        this();

        this.id = id;
        this.code = code;
        this.name = name;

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

    public void setAttrs(List<Attr> attrs) {
        // The maps are filled locally and assigned together with the list after the loop, so the
        // three fields change together; a null list throws before any field changes.
        Map<Integer, Attr> localAttrsById = new HashMap<Integer, Attr>();
        Map<String, Attr> localAttrsByCode = new HashMap<String, Attr>();

        for (Attr attr : attrs) {
            // For a duplicate id or code, the map keeps the last attr while the list keeps both,
            // e.g. two attrs with code "x" leave getAttr("x") returning the second.
            localAttrsById.put(attr.getId(), attr);
            localAttrsByCode.put(attr.getCode(), attr);
        }

        // The given list is stored as is, and each attr's own attrSet field is left unchanged.
        this.attrs = attrs;
        this.attrsById = localAttrsById;
        this.attrsByCode = localAttrsByCode;
    }

    public List<Attr> getAttrs() throws Exception {
        update();
        return attrs;
    }

    public Map<Integer, Attr> getAttrsById() throws Exception {
        update();
        return attrsById;
    }

    public Map<String, Attr> getAttrsByCode() throws Exception {
        update();
        return attrsByCode;
    }

    /**
     * Returns null when no attr has this id.
     */
    public Attr getAttr(Integer id) throws Exception {
        return getAttrsById().get(id);
    }

    public Attr getAttr(String code) throws Exception {
        return getAttrsByCode().get(code);
    }

    private void update() throws Exception {
        AttrHelper attrHelper = AttrHelper.getInstance();
        attrHelper.update();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("AttrSet[");
        result.append("id=");
        result.append(this.id);
        result.append(", name=");
        result.append(this.name);
        result.append("]");
        return result.toString();
    }
}

package com.tellelor.dictionary;

import com.tellelor.util.AppException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named node with an optional value and ordered children; sibling names may repeat. Paths
 * such as "DataSource.main" name a child of a child.
 */
public class DictionaryNode {
    public String name;
    public String value;
    public List<DictionaryNode> children = new ArrayList<>();

    /**
     * Set while a file is read or a child is added, for getPath and getTrace.
     */
    protected DictionaryNode parent;
    protected int line;

    public DictionaryNode() {
    }

    public DictionaryNode(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Called before the children are read; a node read from a file brings itself up to date.
     */
    protected void touch() {
    }

    public void addChild(DictionaryNode node) {
        node.parent = this;
        children.add(node);
    }

    public DictionaryNode getChild(String path) {
        return find(path, false, false);
    }

    public DictionaryNode getChild(String path, boolean create) {
        return find(path, false, create);
    }

    public DictionaryNode getChildIgnoreCase(String path) {
        return find(path, true, false);
    }

    private DictionaryNode find(String path, boolean ignoreCase, boolean create) {
        touch();
        if (path == null || path.isEmpty()) {
            return null;
        }
        DictionaryNode node = this;
        for (String segment : path.split("\\.", -1)) {
            DictionaryNode next = null;
            for (DictionaryNode child : node.children) {
                if (ignoreCase ? segment.equalsIgnoreCase(child.name) : segment.equals(child.name)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                if (!create) {
                    return null;
                }
                next = new DictionaryNode(segment, null);
                node.addChild(next);
            }
            node = next;
        }
        return node;
    }

    public List<DictionaryNode> getChildList() {
        touch();
        return children;
    }

    public void setChildList(List<DictionaryNode> children) {
        this.children = children;
    }

    public List<String> getChildNameList() {
        touch();
        List<String> result = new ArrayList<>();
        for (DictionaryNode child : children) {
            result.add(child.name);
        }
        return result;
    }

    public String getNodeName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Value of the child at the path; null when there is no such child.
     */
    public String getString(String path) {
        DictionaryNode node = getChild(path);
        return node == null ? null : node.value;
    }

    /**
     * Value of the child at the path, ignoring case; "" when there is no such child or value.
     */
    public String getStringIgnoreCase(String path) {
        DictionaryNode node = getChildIgnoreCase(path);
        return node == null || node.value == null ? "" : node.value;
    }

    /**
     * Sets the value of the direct child of that name, adding the child when missing.
     */
    public void setString(String name, String value) {
        for (DictionaryNode child : children) {
            if (name.equals(child.name)) {
                child.value = value;
                return;
            }
        }
        addChild(new DictionaryNode(name, value));
    }

    /**
     * Removes the node from this node or any node below it; null is ignored.
     */
    public void removeChild(DictionaryNode node) {
        if (node == null) {
            return;
        }
        if (!children.remove(node)) {
            for (DictionaryNode child : children) {
                child.removeChild(node);
            }
        }
    }

    /**
     * Adds one child named name per row; its children "0", "1"… hold the row's columns.
     */
    public void setChildVector(String name, List<?> rows) {
        for (Object row : rows) {
            DictionaryNode rowNode = new DictionaryNode(name, null);
            int column = 0;
            for (Object cell : (List<?>) row) {
                rowNode.addChild(new DictionaryNode(String.valueOf(column++), cell == null ? null : String.valueOf(cell)));
            }
            addChild(rowNode);
        }
    }

    public boolean isEmpty() {
        touch();
        return children.isEmpty();
    }

    /**
     * Child names to child values, in order.
     */
    public Map<String, String> toMap() {
        touch();
        Map<String, String> result = new LinkedHashMap<>();
        for (DictionaryNode child : children) {
            result.put(child.name, child.value);
        }
        return result;
    }

    /**
     * Dotted path of this node from the root, the root's own name left out.
     */
    public String getPath() {
        if (parent == null) {
            return name == null ? "" : name;
        }
        String parentPath = parent.parent == null ? "" : parent.getPath();
        return parentPath.isEmpty() ? name : parentPath + "." + name;
    }

    /**
     * Where the node stands: its file and line when read from a file, and its path.
     */
    public String getTrace() {
        DictionaryNode root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        String file = root instanceof Dictionary && ((Dictionary) root).getSourceFile() != null ? ((Dictionary) root).getSourceFile().getPath() : "";
        return (file.isEmpty() ? "" : file + ":" + line + " ") + "(" + getPath() + ")";
    }

    /**
     * The text this node holds for the exception: the child named after an AppException's code,
     * with {0}, {1}… replaced by its parameters. When none is found, the exception's own message
     * if returnMessageIfNotFound, else null.
     */
    public String getString(Exception ex, boolean returnMessageIfNotFound) {
        String key = ex.getMessage();
        if (key != null) {
            for (DictionaryNode child : children) {
                if (key.equalsIgnoreCase(child.name) && child.value != null) {
                    String message = child.value;
                    if (ex instanceof AppException) {
                        String[] params = ((AppException) ex).getParams();
                        for (int i = 0; i < params.length; i++) {
                            message = message.replace("{" + i + "}", String.valueOf(params[i]));
                        }
                    }
                    return message;
                }
            }
        }
        return returnMessageIfNotFound ? key : null;
    }

    @Override
    public String toString() {
        return getTrace();
    }
}

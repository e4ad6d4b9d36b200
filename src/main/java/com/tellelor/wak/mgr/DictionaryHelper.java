/*
 * Static lookups over DictionaryNode trees: boolean parsing of node values, error-message
 * resolution with a fallback dictionary, and case-insensitive linear search of a node's children
 * by name or by value. The searches return the first match or its position. When nothing matches
 * they return null or -1, unless the caller asks for an exception. The node-taking overloads pass
 * node.getChildList() to the list-taking ones.
 */
package com.tellelor.wak.mgr;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.wak.Action;

import java.util.List;

/**
 * Helper methods for extracting values from dictionary nodes.
 */
public class DictionaryHelper {
    /**
     * A null node returns nullValue, but a node with a null or empty value returns true. Otherwise
     * only true or 1 gives true, in any letter case, so TRUE gives true while yes or 0 give false.
     */
    public static boolean booleanValue(DictionaryNode nd, boolean nullValue) throws Exception {
        if (nd == null) {
            return nullValue;
        } else {
            String value = nd.getValue();
            return value == null || value.isEmpty() || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1");
        }
    }

    /**
     * Uses the same rule as above, except that the text comes from action.getString(nd) when an
     * action is given, so the action resolves the node before it is parsed.
     */
    public static boolean booleanValue(Action action, DictionaryNode nd, boolean nullValue) throws Exception {
        if (nd == null) {
            return nullValue;
        } else {
            String value;
            if (action != null) {
                value = action.getString(nd);
            } else {
                value = nd.getValue();
            }
            return value == null || value.isEmpty() || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1");
        }
    }

    public static String getErrorMessage(Exception ex, DictionaryNode dic, DictionaryNode errorDic) {
        return getErrorMessage(ex, dic, errorDic, true);
    }

    /**
     * Asks dic first with its not-found fallback turned off. Only a null or empty result moves on
     * to errorDic, which receives returnErrorMessageIfNotFound unchanged.
     */
    public static String getErrorMessage(Exception ex, DictionaryNode dic, DictionaryNode errorDic, boolean returnErrorMessageIfNotFound) {
        String message = dic.getString(ex, false);
        if (message == null || message.isEmpty()) {
            message = errorDic.getString(ex, returnErrorMessageIfNotFound);
        }
        return message;
    }

    public static DictionaryNode getChildByValue(DictionaryNode node, String childValue, boolean throwExceptionWhenNotFound)
        throws Exception
    {
        List<DictionaryNode> list = node.getChildList();
        return getChildByValue(list, childValue, throwExceptionWhenNotFound);
    }

    public static DictionaryNode getChildByValue(List<DictionaryNode> list, String childValue, boolean throwExceptionWhenNotFound)
        throws Exception
    {
        // childValue must be non-null, because equalsIgnoreCase is called on it; children with a
        // null value never match.
        for (DictionaryNode nd : list) {
            if (childValue.equalsIgnoreCase(nd.getValue())) {
                return nd;
            }
        }
        if (throwExceptionWhenNotFound) {
            throw new Exception("Node with value '" + childValue + "' is not found");
        } else {
            return null;
        }
    }

    public static DictionaryNode getChildByName(DictionaryNode node, String childName, boolean throwExceptionWhenNotFound)
        throws Exception
    {
        List<DictionaryNode> list = node.getChildList();
        return getChildByName(list, childName, throwExceptionWhenNotFound);
    }

    public static DictionaryNode getChildByName(List<DictionaryNode> list, String childName, boolean throwExceptionWhenNotFound)
        throws Exception
    {
        // Compares node names ignoring case, so Field finds a child named FIELD; with duplicate
        // names, the earliest child wins.
        for (DictionaryNode nd : list) {
            if (childName.equalsIgnoreCase(nd.getNodeName())) {
                return nd;
            }
        }
        if (throwExceptionWhenNotFound) {
            throw new Exception("Node with name '" + childName + "' is not found");
        } else {
            return null;
        }
    }

    public static int getChildIndexByName(DictionaryNode node, String childName, boolean throwExceptionWhenNotFound)
        throws Exception
    {
        List<DictionaryNode> list = node.getChildList();
        return getChildIndexByName(list, childName, throwExceptionWhenNotFound);
    }

    public static int getChildIndexByName(List<DictionaryNode> list, String childName, boolean throwExceptionWhenNotFound)
        throws Exception
    {
        // The index is zero-based: with children A, B and C, looking up c returns 2, and a miss
        // returns -1 when no exception is requested.
        int index = 0;
        for (DictionaryNode fieldNode : list) {
            if (childName.equalsIgnoreCase(fieldNode.getNodeName())) {
                return index;
            }
            index++;
        }
        if (throwExceptionWhenNotFound) {
            throw new Exception("Node with name '" + childName + "' is not found");
        } else {
            return -1;
        }
    }

    public static int getChildIndexByValue(DictionaryNode node, String childValue, boolean throwExceptionWhenNotFound)
        throws Exception
    {
        List<DictionaryNode> list = node.getChildList();
        return getChildIndexByValue(list, childValue, throwExceptionWhenNotFound);
    }

    public static int getChildIndexByValue(List<DictionaryNode> list, String childValue, boolean throwExceptionWhenNotFound)
        throws Exception
    {
        int index = 0;
        for (DictionaryNode fieldNode : list) {
            if (childValue.equalsIgnoreCase(fieldNode.getValue())) {
                return index;
            }
            index++;
        }
        if (throwExceptionWhenNotFound) {
            throw new Exception("Node with value '" + childValue + "' is not found");
        } else {
            return -1;
        }
    }
}

/*
 * Holds the settings shared by the HTML table writers; HierachyDataHtmlGeneratorParams extends it
 * with the grouping settings.
 */
package com.tellelor.wak.generator.html;

import com.tellelor.dictionary.DictionaryNode;
import java.io.Writer;
import java.text.Format;
import java.util.List;
import java.util.Map;

/**
 * What the HTML table generators take: the data's fields, how to show each column, and the user's rights.
 */
public class HtmlGeneratorParams {
    public Object caller;
    public Writer output;
    public List<DictionaryNode> fieldList;
    public List<Integer> hiddenFieldIndexes;
    public int rowStyleFieldIndex = -1;
    public DictionaryNode dic;
    public DictionaryNode cnf;
    public int columnCount;
    /**
     * Like rowStyleFieldIndex and nameFieldIndex, this starts at -1 until a column is set.
     */
    public int keyFieldIndex = -1;
    public int nameFieldIndex = -1;
    public boolean createPermissionGranted;
    public boolean modifyPermissionGranted;
    public boolean removePermissionGranted;
    /**
     * Per-column lists read by column index, like formats; the list generator copies these into
     * its cell parameters.
     */
    public List<String> cssClasses;
    public List<Format> formats;
    public List<String> htmlList;
    public List<String> openHtmlList;
    public List<String> closeHtmlList;
    public List<Boolean> escapeHtmlList;
    public String tableExtra;
    public Map<String, Object> parameters;
}

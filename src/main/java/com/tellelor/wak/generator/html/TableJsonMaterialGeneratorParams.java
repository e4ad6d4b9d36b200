/*
 * Filled by the caller and read by TableJsonMaterialGeneratorImpl. The per-column lists are
 * indexed by field position, while keyFieldIndex and nameFieldIndex count shown columns only.
 */
package com.tellelor.wak.generator.html;

import com.tellelor.dictionary.DictionaryNode;
import java.io.Writer;
import java.util.List;

/**
 * Parameters of the column material of an ajax table (its rows come as JSON).
 */
public class TableJsonMaterialGeneratorParams {
    public boolean hideIndexColumn;
    public boolean hideActionColumn;
    public boolean hideDetailButton;
    public boolean hideCopyButton;
    public boolean hideModifyButton;
    public boolean hideRemoveButton;
    public boolean hideSelectionColumn;
    public boolean disableHeaderSort;
    public Object caller;
    public Writer output;
    public List<DictionaryNode> fieldList;
    public List<Integer> hiddenFieldIndexes;
    public String rowStyleField;
    public DictionaryNode dic;
    public DictionaryNode cnf;
    public int columnCount;
    /**
     * -1 matches no shown column, so the field is written as JSON null. nameFieldIndex works the
     * same way.
     */
    public int keyFieldIndex = -1;
    public int nameFieldIndex = -1;
    /**
     * Only the letters I, U and D are looked for; null counts as none.
     */
    public String permission;
    public List<String> htmlList;
    public List<String> openHtmlList;
    public List<String> closeHtmlList;
    public List<Boolean> escapeHtmlList;
    public String tableExtra;
    public boolean generateHtml;
}

package com.tellelor.wak.generator.json;

import com.tellelor.dictionary.DictionaryNode;
import java.io.Writer;
import java.util.List;

/**
 * Parameters of the JSON rows of an ajax table.
 */
public class JsonGeneratorParams {
    public Object caller;
    public Writer output;
    public List<DictionaryNode> fieldList;
    public int startRowIndex;
    public DictionaryNode cnf;
    public int columnCount;
    public List<Integer> columnTypes;
    public int maxRowFetched;
}

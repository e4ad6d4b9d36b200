package com.tellelor.wak.generator.xlsx;

import com.tellelor.dictionary.Dictionary;
import com.tellelor.dictionary.DictionaryNode;
import java.sql.Connection;
import java.text.Format;
import java.util.List;
import java.util.Map;

/**
 * What the XLSX generators take: the template configuration, the data's fields and how to show each column.
 */
public class XlsxGeneratorParams {
    public Object caller;
    public String outputPath;
    public Map<String, Object> parameters;
    public Dictionary templateConfig;
    public List<DictionaryNode> fieldList;
    public List<Integer> hiddenFieldIndexes;
    public int rowStyleFieldIndex = -1;
    public List<Double> columnWidths;
    public Connection cn;
    public DictionaryNode dic;
    public DictionaryNode cnf;
    public int columnCount;
    public List<Integer> columnTypes;
    public List<String> cssClasses;
    public List<Format> formats;
}

package com.tellelor.wak.generator.csv;

import com.tellelor.dictionary.DictionaryNode;
import java.sql.Connection;
import java.text.Format;
import java.util.List;
import java.util.Map;

/**
 * Parameters of a CSV file: separators (EOF between fields, EOR after each row), header, hidden columns and the rows to write.
 */
public class ResultSetDataCsvGeneratorParams {
    public Object caller;
    public int startRowIndex;
    public String outputPath;
    public Map<String, Object> parameters;
    public List<DictionaryNode> fieldList;
    public List<Integer> hiddenFieldIndexes;
    public Connection cn;
    public DictionaryNode dic;
    public DictionaryNode cnf;
    public int columnCount;
    public List<Integer> columnTypes;
    public List<Format> formats;
    public int maxRowFetched;
    public String EOF;
    public String EOR;
    public boolean generateHeader;
}

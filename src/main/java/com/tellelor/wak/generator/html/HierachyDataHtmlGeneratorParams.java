package com.tellelor.wak.generator.html;

import java.util.List;
import java.util.Map;

/**
 * Parameters of a grouped HTML table: the group columns, the style (0 merged, 1 cascade) and the column header structure from the separation index on.
 */
public class HierachyDataHtmlGeneratorParams extends HtmlGeneratorParams {
    public List<Integer> groupColumnIndexes;
    public int groupingStyle;
    public int groupSeparationIndex = -1;
    public Map<Object, Map> columnHeaderStructure;
}

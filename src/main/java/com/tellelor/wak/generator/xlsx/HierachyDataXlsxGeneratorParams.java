/*
 * Adds group columns and grouping settings to the XLSX parameters; an empty groupColumnIndexes
 * gives a flat sheet.
 */
package com.tellelor.wak.generator.xlsx;

import java.util.List;
import java.util.Map;

/**
 * Parameters of a grouped XLSX sheet.
 */
public class HierachyDataXlsxGeneratorParams extends XlsxGeneratorParams {
    public List<Integer> groupColumnIndexes;
    public int groupingStyle;
    public int groupSeparationIndex = -1;
    public Map<Object, Map> columnHeaderStructure;
}

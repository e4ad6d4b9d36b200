/*
 * Adds the page bounds and the analyzers fed with each row to the shared XLSX parameters.
 */
package com.tellelor.wak.generator.xlsx;

import com.tellelor.wak.analyzer.DataAnalyzer;
import java.util.List;

/**
 * Parameters of a flat XLSX sheet.
 */
public class ResultSetDataXlsxGeneratorParams extends XlsxGeneratorParams {
    public int startRowIndex;
    public int maxRowFetched;
    public List<DataAnalyzer> analyzers;
}

package com.tellelor.wak.generator.html;

import com.tellelor.wak.analyzer.DataAnalyzer;
import java.util.List;

/**
 * Parameters of a flat HTML table: the columns and buttons to hide, the page (startRowIndex, maxRowFetched) and the analyzers that receive every row.
 */
public class ResultSetDataHtmlGeneratorParams extends HtmlGeneratorParams {
    public boolean hideIndexColumn;
    public boolean hideActionColumn;
    public boolean hideDetailButton;
    public boolean hideCopyButton;
    public boolean hideModifyButton;
    public boolean hideRemoveButton;
    public boolean hideSelectionColumn;
    public boolean disableHeaderSort;
    public int startRowIndex;
    public List<Integer> columnTypes;
    public int maxRowFetched;
    public List<DataAnalyzer> analyzers;
}

/*
 * Reads the requested rows into memory as HierachyData, feeding the analyzers on the way. It then
 * passes them, with a copied parameter set, to HierachyDataXlsxGeneratorImpl, so flat and grouped
 * sheets share one writer.
 */
package com.tellelor.wak.generator.xlsx;

import com.tellelor.wak.analyzer.DataAnalyzer;
import com.tellelor.wak.mgr.ResultSetIterator;
import com.tellelor.wak.model.HierachyData;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Writes the rows of a query (from startRowIndex, at most maxRowFetched) as a sheet without
 * groups: the grouped generator with no group column. Every row read also goes to the analyzers.
 */
public class ResultSetDataXlsxGeneratorImpl implements ResultSetDataXlsxGenerator {

    @Override
    public void generate(ResultSetDataXlsxGeneratorParams params, ResultSet rs) throws Exception {
        HierachyData data = new HierachyData();
        data.rows = new ArrayList<>();
        // Analyzers follow a fixed order: begin for all before any row, analyze for each row, then
        // end for all after the last one. end is called even when no row was read.
        if (params.analyzers != null) {
            for (DataAnalyzer analyzer : params.analyzers) {
                analyzer.begin();
            }
        }
        // Every row of the page is kept in data.rows, so memory grows with maxRowFetched.
        ResultSetIterator iterator = new ResultSetIterator(rs, params.columnTypes, params.startRowIndex, params.maxRowFetched);
        while (iterator.hasNext()) {
            Object[] row = iterator.next();
            data.rows.add(row);
            if (params.analyzers != null) {
                for (DataAnalyzer analyzer : params.analyzers) {
                    analyzer.analyze(row);
                }
            }
        }
        if (params.analyzers != null) {
            for (DataAnalyzer analyzer : params.analyzers) {
                analyzer.end();
            }
        }
        // The count of rows read, not of the whole query.
        data.totalRowCount = data.rows.size();

        // Fields are copied one by one, so a field added to XlsxGeneratorParams must also be
        // copied here; otherwise the grouped writer sees its default.
        HierachyDataXlsxGeneratorParams grouped = new HierachyDataXlsxGeneratorParams();
        grouped.caller = params.caller;
        grouped.outputPath = params.outputPath;
        grouped.parameters = params.parameters;
        grouped.templateConfig = params.templateConfig;
        grouped.fieldList = params.fieldList;
        grouped.hiddenFieldIndexes = params.hiddenFieldIndexes;
        grouped.rowStyleFieldIndex = params.rowStyleFieldIndex;
        grouped.columnWidths = params.columnWidths;
        grouped.cn = params.cn;
        grouped.dic = params.dic;
        grouped.cnf = params.cnf;
        grouped.columnCount = params.columnCount;
        grouped.columnTypes = params.columnTypes;
        grouped.cssClasses = params.cssClasses;
        grouped.formats = params.formats;
        grouped.groupColumnIndexes = Collections.emptyList();
        new HierachyDataXlsxGeneratorImpl().generate(grouped, data);
    }
}

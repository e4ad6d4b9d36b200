package com.tellelor.wak.analyzer;

/**
 * Receives the rows of a query, between begin() and end().
 */
public interface DataAnalyzer {
    void begin() throws Exception;

    void analyze(Object[] row) throws Exception;

    void end() throws Exception;

    Object getAnalyzedData() throws Exception;
}

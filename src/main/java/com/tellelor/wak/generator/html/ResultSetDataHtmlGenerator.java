package com.tellelor.wak.generator.html;

import java.sql.ResultSet;

/**
 * Writes the rows of a query as an HTML table.
 */
public interface ResultSetDataHtmlGenerator {
    void generate(ResultSetDataHtmlGeneratorParams params, ResultSet rs) throws Exception;
}

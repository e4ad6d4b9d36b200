package com.tellelor.wak.generator.xlsx;

import java.sql.ResultSet;

/**
 * Writes the rows of a query to an XLSX file.
 */
public interface ResultSetDataXlsxGenerator {
    void generate(ResultSetDataXlsxGeneratorParams params, ResultSet rs) throws Exception;
}

package com.tellelor.wak.generator.csv;

import java.sql.ResultSet;

/**
 * Writes the rows of a query to a CSV file.
 */
public interface ResultSetDataCsvGenerator {
    void generate(ResultSetDataCsvGeneratorParams params, ResultSet rs) throws Exception;
}

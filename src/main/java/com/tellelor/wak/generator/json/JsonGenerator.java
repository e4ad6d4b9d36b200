package com.tellelor.wak.generator.json;

import java.sql.ResultSet;

/**
 * Writes the rows of a query as JSON.
 */
public interface JsonGenerator {
    void generate(JsonGeneratorParams params, ResultSet rs) throws Exception;
}

package com.tellelor.wak.generator.html;

/**
 * Writes the column material of an ajax table.
 */
public interface TableJsonMaterialGenerator {
    void generate(TableJsonMaterialGeneratorParams params) throws Exception;
}

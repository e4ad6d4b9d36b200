package com.tellelor.wak.generator.xlsx;

import com.tellelor.wak.model.HierachyData;

/**
 * Writes grouped data to an XLSX file.
 */
public interface HierachyDataXlsxGenerator {
    void generate(HierachyDataXlsxGeneratorParams params, HierachyData data) throws Exception;
}

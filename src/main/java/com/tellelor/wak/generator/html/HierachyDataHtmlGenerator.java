package com.tellelor.wak.generator.html;

import com.tellelor.wak.model.HierachyData;

/**
 * Writes grouped data as an HTML table.
 */
public interface HierachyDataHtmlGenerator {
    void generate(HierachyDataHtmlGeneratorParams params, HierachyData data) throws Exception;
}

package com.tellelor.wak.generator.chart;

import com.tellelor.dictionary.DictionaryNode;

/**
 * Writes a chart of a list page: its container, then the script that draws it.
 */
public interface ChartGenerator {

    /**
     * A chart of a page: its name, configuration (Chart.&lt;name&gt;), texts, title and the id of
     * its container element.
     */
    class Parameter {
        public String chartName;
        public DictionaryNode cnf;
        public DictionaryNode dic;
        public String title;
        public String elementId;
    }

    String generateChartContainer(Parameter param) throws Exception;

    String generateChartContent(Parameter param) throws Exception;
}

/*
 * Writes Highcharts pie options from the base class's totals, using only the first series seen.
 */
package com.tellelor.wak.generator.chart;

import java.util.Map;

import static com.tellelor.wak.generator.json.JsonGeneratorImpl.quote;

/**
 * A pie chart of the first series: one slice per category.
 */
public class PieChartGenerator extends ChartGeneratorBase {

    @Override
    public String generateChartContent(Parameter param) {
        // An empty series set means no value was ever merged, so values is empty too and no slice
        // is written.
        String name = series.isEmpty() ? "" : series.iterator().next();
        StringBuilder points = new StringBuilder();
        for (Map.Entry<String, Map<String, Double>> entry : values.entrySet()) {
            // A category lacking that series gets y:null and an empty label.
            points.append(points.length() > 0 ? "," : "").append(point(entry.getKey(), entry.getValue().get(name)));
        }
        return draw(param, "chart:{type:'pie'},series:[{name:" + quote(name) + ",data:[" + points + "]}]");
    }
}

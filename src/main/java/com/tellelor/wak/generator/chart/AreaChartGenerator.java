/*
 * Turns the category and series totals gathered by the base class into Highcharts area chart
 * options, with one area per series drawn across all categories.
 */
package com.tellelor.wak.generator.chart;

import java.util.Map;

import static com.tellelor.wak.generator.json.JsonGeneratorImpl.quote;

/**
 * An area chart: the categories along the x axis, one area per series.
 */
public class AreaChartGenerator extends ChartGeneratorBase {

    @Override
    public String generateChartContent(Parameter param) {
        StringBuilder categories = new StringBuilder();
        // Categories keep the order in which they were first seen, and the points below follow
        // that same order.
        for (String category : values.keySet()) {
            categories.append(categories.length() > 0 ? "," : "").append(quote(category));
        }
        StringBuilder data = new StringBuilder();
        for (String name : series) {
            StringBuilder points = new StringBuilder();
            for (Map<String, Double> byName : values.values()) {
                // A category without this series gives y:null, so each point still lines up with
                // its category.
                points.append(points.length() > 0 ? "," : "").append(point(null, byName.get(name)));
            }
            data.append(data.length() > 0 ? "," : "").append("{name:").append(quote(name)).append(",data:[").append(points).append("]}");
        }
        return draw(param, "chart:{type:'area'},xAxis:{categories:[" + categories + "]},yAxis:{title:{text:null}},series:[" + data + "]");
    }
}

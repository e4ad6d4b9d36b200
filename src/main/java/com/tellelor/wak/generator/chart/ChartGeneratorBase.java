package com.tellelor.wak.generator.chart;

import com.tellelor.util.StringEscapeUtil;
import com.tellelor.wak.analyzer.DataAnalyzer;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.tellelor.wak.generator.json.JsonGeneratorImpl.quote;

/**
 * A chart drawn with Highcharts (its jQuery plugin) from the rows it analyzes: one value per
 * category (the category field's formatted value) and series. The series are the measures, or,
 * with a sub category field, the sub category values (each measure's title added when there are
 * several). Values of the same category and series are added up; rows with an empty mandatory
 * field are left out.
 */
public abstract class ChartGeneratorBase implements ChartGenerator, DataAnalyzer {
    protected List<Integer> measureFieldIndexes = new ArrayList<>();
    protected List<String> measureFieldTitles = new ArrayList<>();
    protected NumberFormat measureFormat = new DecimalFormat("#");
    protected int categoryFieldIndex;
    protected String categoryFormat;
    protected int subCategoryFieldIndex = -1;
    protected String subCategoryFormat;
    protected List<Integer> mandatoryFieldIndexes = new ArrayList<>();

    /**
     * Category, then series, to value; in the order first seen.
     */
    protected Map<String, Map<String, Double>> values;
    protected Set<String> series;

    public void setMeasureFieldIndexes(List<Integer> measureFieldIndexes) {
        this.measureFieldIndexes = measureFieldIndexes;
    }

    public void setMeasureFieldTitles(List<String> measureFieldTitles) {
        this.measureFieldTitles = measureFieldTitles;
    }

    public void setMeasureFormat(NumberFormat measureFormat) {
        this.measureFormat = measureFormat;
    }

    public void setCategoryFieldIndex(int categoryFieldIndex) {
        this.categoryFieldIndex = categoryFieldIndex;
    }

    public void setCategoryFormat(String categoryFormat) {
        this.categoryFormat = categoryFormat;
    }

    public void setSubCategoryFieldIndex(int subCategoryFieldIndex) {
        this.subCategoryFieldIndex = subCategoryFieldIndex;
    }

    public void setSubCategoryFormat(String subCategoryFormat) {
        this.subCategoryFormat = subCategoryFormat;
    }

    public void setMandatoryFieldIndexes(List<Integer> mandatoryFieldIndexes) {
        this.mandatoryFieldIndexes = mandatoryFieldIndexes;
    }

    @Override
    public void begin() {
        values = new LinkedHashMap<>();
        series = new LinkedHashSet<>();
    }

    @Override
    public void analyze(Object[] row) {
        for (int index : mandatoryFieldIndexes) {
            if (row[index] == null || row[index].equals("")) {
                return;
            }
        }
        String category = format(row[categoryFieldIndex], categoryFormat);
        String subCategory = subCategoryFieldIndex < 0 ? null : format(row[subCategoryFieldIndex], subCategoryFormat);
        for (int i = 0; i < measureFieldIndexes.size(); i++) {
            Object value = row[measureFieldIndexes.get(i)];
            if (!(value instanceof Number)) {
                continue;
            }
            String title = i < measureFieldTitles.size() ? measureFieldTitles.get(i) : "";
            String name = subCategory == null ? title : measureFieldIndexes.size() > 1 ? subCategory + " " + title : subCategory;
            series.add(name);
            values.computeIfAbsent(category, k -> new LinkedHashMap<>()).merge(name, ((Number) value).doubleValue(), Double::sum);
        }
    }

    @Override
    public void end() {
    }

    @Override
    public Object getAnalyzedData() {
        return values;
    }

    private static String format(Object value, String pattern) {
        if (value == null) {
            return "";
        }
        if (pattern != null && !pattern.isEmpty()) {
            if (value instanceof Date) {
                return new SimpleDateFormat(pattern).format(value);
            } else if (value instanceof Number) {
                return new DecimalFormat(pattern).format(value);
            }
        }
        return String.valueOf(value);
    }

    @Override
    public String generateChartContainer(Parameter param) {
        return "<div class=\"chart\" id=\"" + StringEscapeUtil.escapeHtml(param.elementId) + "\"></div>";
    }

    /**
     * The script that draws the chart with the given Highcharts options (without the title).
     */
    protected String draw(Parameter param, String options) {
        return "\t\t$('#" + param.elementId + "').highcharts({title:{text:" + quote(param.title) + "},credits:{enabled:false},"
                + "tooltip:{pointFormat:'{series.name}: <b>{point.label}</b>'}," + options + "});\n";
    }

    /**
     * A point: the value and its formatted label.
     */
    protected String point(String name, Double value) {
        return "{" + (name == null ? "" : "name:" + quote(name) + ",") + "y:" + (value == null ? "null" : value)
                + ",label:" + quote(value == null ? "" : measureFormat.format(value)) + "}";
    }
}

/*
 * Turns one configured SQL query into an Html table with optional charts, a Json response, an Xlsx
 * file or a delimited text file, reading every option from the action's configuration and
 * dictionary nodes. Each generate method resolves the field list, hidden columns, per-column types
 * and formats, and a generator class (configured or default), runs the statement built by
 * DBHelper, and hands the open ResultSet or grouped HierachyData to that generator. When
 * Query.Grouping lists fields, the Html and Xlsx paths first push every row through all registered
 * DataAnalyzers, including a GroupingAnalyzer. Parsed parameters and the analyzer list are
 * per-request state reset by init, while the SQL-type mapping and its cache are static and shared.
 */
package com.tellelor.wak;

import com.tellelor.dictionary.Dictionary;
import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.sql.SqlClause;
import com.tellelor.util.Log;
import com.tellelor.util.ReflectionUtil;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.analyzer.DataAnalyzer;
import com.tellelor.wak.analyzer.GroupingAnalyzer;
import com.tellelor.wak.generator.chart.AreaChartGenerator;
import com.tellelor.wak.generator.chart.ChartGenerator;
import com.tellelor.wak.generator.chart.ChartGeneratorBase;
import com.tellelor.wak.generator.chart.PieChartGenerator;
import com.tellelor.wak.generator.csv.ResultSetDataCsvGenerator;
import com.tellelor.wak.generator.csv.ResultSetDataCsvGeneratorImpl;
import com.tellelor.wak.generator.csv.ResultSetDataCsvGeneratorParams;
import com.tellelor.wak.generator.html.HierachyDataHtmlGenerator;
import com.tellelor.wak.generator.html.HierachyDataHtmlGeneratorImpl;
import com.tellelor.wak.generator.html.HierachyDataHtmlGeneratorParams;
import com.tellelor.wak.generator.html.ResultSetDataHtmlGenerator;
import com.tellelor.wak.generator.html.ResultSetDataHtmlGeneratorImpl;
import com.tellelor.wak.generator.html.ResultSetDataHtmlGeneratorParams;
import com.tellelor.wak.generator.html.TableJsonMaterialGenerator;
import com.tellelor.wak.generator.html.TableJsonMaterialGeneratorImpl;
import com.tellelor.wak.generator.html.TableJsonMaterialGeneratorParams;
import com.tellelor.wak.generator.json.JsonGenerator;
import com.tellelor.wak.generator.json.JsonGeneratorImpl;
import com.tellelor.wak.generator.json.JsonGeneratorParams;
import com.tellelor.wak.generator.xlsx.HierachyDataXlsxGenerator;
import com.tellelor.wak.generator.xlsx.HierachyDataXlsxGeneratorImpl;
import com.tellelor.wak.generator.xlsx.HierachyDataXlsxGeneratorParams;
import com.tellelor.wak.generator.xlsx.ResultSetDataXlsxGenerator;
import com.tellelor.wak.generator.xlsx.ResultSetDataXlsxGeneratorImpl;
import com.tellelor.wak.generator.xlsx.ResultSetDataXlsxGeneratorParams;
import com.tellelor.wak.html.HtmlHelper;
import com.tellelor.wak.mgr.DBHelper;
import com.tellelor.wak.mgr.DictionaryHelper;
import com.tellelor.wak.mgr.ResultSetIterator;
import com.tellelor.wak.model.HierachyData;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dynamic Data Display Action<br>
 * <br>
 * <b>DBAction</b> generates output from the configured query, such as Html,
 * Json, Csv and Xlsx, and optional charts. The configuration is read from the
 * <code>Query</code>, <code>Html</code>, <code>Json</code>, <code>Xlsx</code>,
 * <code>Csv</code>, <code>Chart</code> and <code>Logic</code> nodes.
 */
public class DBAction extends Action {

  /**
   * Shared by all instances; used to log the SQL text when a query or generator fails and to warn
   * when an SQL type signature matches no configured pattern.
   */
  private static final Logger debugger = Log.getLogger();

  /**
   * The default xlsx template file name that will be used if the Xlsx
   * Template configuration is not configured
   */
  public static final String DEFAULT_TEMPLATE =
      StringUtil.replaceAll(DBAction.class.getPackage().getName(), ".", "/") + "/default_xlsx.dic";

  /**
   * Constant that is used to determine that a column has data type
   * String
   */
  public static final int TYPE_STRING = 0;

  /**
   * Constant that is used to determine that a column has data type
   * Integer
   */
  public static final int TYPE_INTEGER = 1;

  /**
   * Constant that is used to determine that a column has data type Float
   */
  public static final int TYPE_FLOAT = 2;

  /**
   * Constant that is used to determine that a column has data type Date
   */
  public static final int TYPE_DATE = 3;

  /**
   * CSS classes used for HTML table cells of particular data types:
   * &lt;int&gt; (for integer), &lt;float&gt; (for decimal number) and
   * &lt;date&gt; (for date).
   */
  public static final Map<Integer, String> CSS_CLASS_BY_TYPE;

  /**
   * This is used to format HTML table cell value. The formats are defined for
   * INTEGER, FLOAT and DATE data type
   */
  public static final Map<Integer, Format> FORMAT_BY_TYPE;

  /**
   * Define how SQL type is converted into 4 basic types: String, Integer,
   * Float, Date
   */
  public static final Map<Integer, Pattern> TYPE_CONVERSION;

  /**
   * Cache type conversion
   */
  public static final Map<String, Integer> CACHED_TYPE_CONVERSION;

  static {
    // A LinkedHashMap keeps the order in which each basic type was first configured, and
    // determineColumnTypes tries the patterns in that order, so the first pattern that matches
    // decides the type.
    TYPE_CONVERSION = new LinkedHashMap<>();

    // Any exception in this block is printed and swallowed, so the class still loads. This covers
    // an unsupported type name, a missing TypeConversion node and an invalid regular expression.
    // Entries added before the failure stay; with none at all, every column falls back to String.
    try {
      // Each child's node name picks the basic type, and its value is a regular expression matched
      // against signatures such as NUMBER(10,0) that determineColumnTypes builds from result-set
      // metadata.
      DictionaryNode typeConversionListNode = WakConfig.getInstance().getConfig().getChildIgnoreCase("TypeConversion");

      // Two nodes for the same type leave only the later pattern, because put replaces the value
      // while the key keeps its first position in the iteration order.
      for (DictionaryNode typeConversionNode : typeConversionListNode.getChildList()) {
        String typeName = typeConversionNode.getNodeName();
        // Only an initial value; every branch below either sets it or throws.
        int type = TYPE_STRING;

        // Node names compare ignoring case, so Integer and INTEGER both map to TYPE_INTEGER.
        if (typeName.equalsIgnoreCase("STRING")) {
          type = TYPE_STRING;
        } else if (typeName.equalsIgnoreCase("INTEGER")) {
          type = TYPE_INTEGER;
        } else if (typeName.equalsIgnoreCase("FLOAT")) {
          type = TYPE_FLOAT;
        } else if (typeName.equalsIgnoreCase("DATE")) {
          type = TYPE_DATE;
        } else {
          // Reading stops at the first unknown name, and nodes after it are not mapped at all.
          throw new Exception("Type '" + typeName + "' is not supported. Currently supported type is " +
              "STRING, INTEGER, FLOAT, DATE");
        }

        // build pattern
        TYPE_CONVERSION.put(type, Pattern.compile(typeConversionNode.getValue()));
      }
    } catch (Exception ex) {
      // Goes to standard error rather than to the class logger.
      ex.printStackTrace();
    }

    // TYPE_STRING has no entry, so string columns get a null CSS class from determineCssClasses.
    CSS_CLASS_BY_TYPE = new LinkedHashMap<>();

    CSS_CLASS_BY_TYPE.put(TYPE_INTEGER, "int");
    CSS_CLASS_BY_TYPE.put(TYPE_FLOAT, "float");
    CSS_CLASS_BY_TYPE.put(TYPE_DATE, "date");

    // Examples: integer 1234567 gives "1,234,567"; float 1234.567 gives "1,234.57", with at most
    // two decimals and trailing zeros dropped. TYPE_STRING has no entry and maps to null. A copy of
    // these instances is handed to every column without a Format pattern of its own.
    FORMAT_BY_TYPE = new LinkedHashMap<>();

    // determineFormat hands out clones of these shared instances, since DecimalFormat and
    // SimpleDateFormat keep mutable state and are not synchronized.
    FORMAT_BY_TYPE.put(TYPE_INTEGER, new DecimalFormat("#,###"));
    FORMAT_BY_TYPE.put(TYPE_FLOAT, new DecimalFormat("#,###.##"));
    FORMAT_BY_TYPE.put(TYPE_DATE, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));

    // Concurrent because it is static and filled from any request thread. Keys are signatures such
    // as NUMBER(10,0), values are the basic type constants; this class adds entries and does not
    // remove them.
    CACHED_TYPE_CONVERSION = new ConcurrentHashMap<>();
  }

  /**
   * The parsed request parameters
   */
  protected Map<String, Object> parameters;

  /**
   * The registered data analyzers
   */
  protected List<DataAnalyzer> analyzers;

  @Override
  public Map<String, Object> getParameters() throws Exception {
    // The first call parses the request through HtmlHelper and later calls return the same map,
    // which is also what the generators receive as their parameters; init clears it.
    if (parameters == null) {
      parameters = HtmlHelper.getInstance().parseRequest(this, getRequest());
    }

    return parameters;
  }

  /**
   * Add analyzer into analyzer list
   *
   * @param analyzer
   */
  public void addAnalyzer(DataAnalyzer analyzer) {
    // The list is created on first use. Analyzers receive rows in the order they were added, and
    // an instance added twice is fed every row twice.
    if (analyzers == null) {
      analyzers = new ArrayList<>();
    }

    analyzers.add(analyzer);
  }

  /**
   * Remove analyzer from analyzer list
   *
   * @param analyzer
   */
  public void removeAnalyzer(DataAnalyzer analyzer) {
    // List.remove drops only the first element equal to the argument; a null list means nothing
    // was ever added.
    if (analyzers != null) {
      analyzers.remove(analyzer);
    }
  }

  /**
   * Remove all analyzers
   */
  public void removeAllAnalyzer() {
    // Keeps the emptied list instead of setting it to null, so later addAnalyzer calls append to
    // it.
    if (analyzers != null) {
      analyzers.clear();
    }
  }

  @Override
  public void init(HttpServletRequest request, HttpServletResponse response) throws Exception {
    super.init(request, response);

    // Analyzers and parameters from an earlier run are dropped, so chart or grouping analyzers do
    // not receive the rows of the next request and its parameters are parsed anew.
    analyzers = null;
    parameters = null;
  }

  /**
   * Returns the given field list unchanged.
   *
   * @param result
   */
  public static List<DictionaryNode> correctQueryFieldList(List<DictionaryNode> result) throws Exception {
    return result;
  }

  /**
   * Writes chart containers, then the data table, then a script that draws the charts. Chart
   * generators are registered as analyzers before the table is produced, because the table pass is
   * what feeds them rows; their chart content can only be written after generateHtml returns.
   * CHART_SELECTION names the configured charts to build, and the permission string goes through
   * unchanged to the table.
   */
  public void generateHtml(Writer out, String permission) throws Exception {
    DictionaryNode nd;

    // get query node
    nd = getConfig().getChildIgnoreCase("Query");

    // The order of this list defines the column indexes used by every name lookup below.
    List<DictionaryNode> fieldList = buildFieldList(nd);

    Map<String, ChartGenerator> chartGenerators = new LinkedHashMap<>();

    // initialize needed ChartAnalyzers; one selected chart arrives as a String, several as a List
    Object selection = getParameters().get("CHART_SELECTION");
    // CHART_SELECTION must be a String or a List of Strings; null, or an empty list, means no
    // charts and no chart markup.
    List<String> selectedCharts = selection instanceof String ? Collections.singletonList((String) selection) : (List<String>) selection;

    // Charts are built in the order of the Chart node, not the order of the selection.
    if (selectedCharts != null && selectedCharts.size() > 0) {
      // get charts configuration
      DictionaryNode chartListNode = getConfig().getChildIgnoreCase("Chart");

      if (chartListNode != null) {
        List<DictionaryNode> chartList = chartListNode.getChildList();

        if (chartList != null && chartList.size() > 0) {
          for (DictionaryNode chartNode : chartList) {
            String chartName = chartNode.getNodeName();

            // Matching uses String.equals, so a selected name must match the node name's case
            // exactly; selected names with no matching node are ignored.
            if (selectedCharts.indexOf(chartName) < 0) {
              continue;
            }

            String chartType = getString(chartNode, "Type");
            String measureFormat = getString(chartNode, "MeasureField.Format");

            // Mandatory and measure fields are name lists turned into column indexes;
            // getFieldIndex throws for any name not in the field list.
            List<String> mandatoryFields = StringUtil.toStringVector(getString(chartNode, "MandatoryFields"));
            List<Integer> mandatoryFieldIndexes = new ArrayList<>(mandatoryFields.size());

            // CategoryField is looked up without an emptiness check, so it must name a declared
            // field; SubCategoryField is optional and gives -1 when absent.
            int categoryFieldIndex = getFieldIndex(fieldList, getString(chartNode, "CategoryField"));
            String categoryFormat = getString(chartNode, "CategoryField.Format");
            String subCategoryFieldName = getString(chartNode, "SubCategoryField");
            int subCategoryFieldIndex = subCategoryFieldName.isEmpty() ? -1 :
                getFieldIndex(fieldList, getString(chartNode, "SubCategoryField"));
            String subCategoryFormat = getString(chartNode, "SubCategoryField.Format");

            List<String> measureField = StringUtil.toStringVector(getString(chartNode, "MeasureField"));
            List<Integer> measureFieldIndexes = new ArrayList<>(measureField.size());

            List<String> measureFieldTitles = StringUtil.toStringVector(getString(chartNode, "MeasureField.Title"));

            for (String fieldName : mandatoryFields) {
              mandatoryFieldIndexes.add(getFieldIndex(fieldList, fieldName));
            }

            for (String fieldName : measureField) {
              measureFieldIndexes.add(getFieldIndex(fieldList, fieldName));
            }

            // Each configured title is a dictionary key, replaced in place by its dictionary text;
            // a result that is null or empty is filled in by the next loop.
            for (int i = 0; i < measureFieldTitles.size(); i++) {
              measureFieldTitles.set(i, getDictionary().getStringIgnoreCase(measureFieldTitles.get(i)));
            }

            // Builds exactly one title per measure field and drops surplus titles. A missing or
            // empty title becomes the measure's index when there are several measures, or an empty
            // string for a single one. Example: three measures with titles [Sales] give [Sales, 1,
            // 2]; one measure with no title gives one empty string.
            List<String> corrected = new ArrayList<>();

            for (int i = 0; i < measureFieldIndexes.size(); i++) {
              String value;

              if (i >= measureFieldTitles.size()) {
                if (measureFieldIndexes.size() > 1) {
                  value = String.valueOf(i);
                } else {
                  value = "";
                }
              } else {
                value = measureFieldTitles.get(i);

                if (value == null || value.isEmpty()) {
                  if (measureFieldIndexes.size() > 1) {
                    value = String.valueOf(i);
                  } else {
                    value = "";
                  }
                }
              }

              corrected.add(value);
            }

            measureFieldTitles = corrected;

            // choose the chart generator by type
            ChartGeneratorBase generator;

            // Any type other than Pie, in any case, and also a missing type, yields an area chart.
            if (chartType != null && chartType.equalsIgnoreCase("Pie")) {
              generator = new PieChartGenerator();
            } else {
              generator = new AreaChartGenerator();
            }

            // initialize the chart analyzer
            generator.setMeasureFieldIndexes(measureFieldIndexes);
            generator.setMeasureFieldTitles(measureFieldTitles);

            // set measure format
            if (measureFormat != null && !measureFormat.isEmpty()) {
              // DecimalFormat throws IllegalArgumentException for an invalid pattern. The default
              // pattern # drops decimals and grouping, so 1234.6 renders as 1235.
              generator.setMeasureFormat(new DecimalFormat(measureFormat));
            } else {
              generator.setMeasureFormat(new DecimalFormat("#"));
            }

            generator.setCategoryFieldIndex(categoryFieldIndex);
            // Category and subcategory formats go in as raw pattern strings, whereas the measure
            // format is built into a DecimalFormat above.
            generator.setCategoryFormat(categoryFormat);
            generator.setSubCategoryFieldIndex(subCategoryFieldIndex);
            generator.setSubCategoryFormat(subCategoryFormat);

            // set mandatory fields
            generator.setMandatoryFieldIndexes(mandatoryFieldIndexes);

            // store the generator
            chartGenerators.put(chartName, generator);

            // and at the last step, add it into analyzers
            addAnalyzer(generator);
          }
        }
      }
    }

    // map chart parameter with chart generator
    Map<ChartGenerator.Parameter, ChartGenerator> chartGeneratorParameterMap = new LinkedHashMap<>();

    // Containers are written first, before the table, in Chart-node order; each gets a Parameter
    // that is kept as a key so the same chart's content can be generated after the data pass.
    if (chartGenerators.size() > 0) {
      out.write("<center>");

      for (Map.Entry<String, ChartGenerator> entry : chartGenerators.entrySet()) {
        out.write("<div class=\"chart_container\">");

        ChartGenerator.Parameter param = new ChartGenerator.Parameter();

        param.chartName = entry.getKey();
        // cnf and dic are the chart's own configuration and dictionary nodes; without a dictionary
        // node the title is an empty string.
        param.cnf = getConfig().getChildIgnoreCase("Chart." + param.chartName);
        param.dic = getDictionary().getChildIgnoreCase("Chart." + param.chartName);
        param.title = param.dic == null ? "" : getString(param.dic);

        // Joins the chart name with getId(); for example chart Sales with id 7 gives chart_Sales7.
        param.elementId = "chart_" + param.chartName + getId();

        // generate chart
        ChartGenerator generator = entry.getValue();

        // store the generator
        chartGeneratorParameterMap.put(param, generator);

        // write to output
        out.write(generator.generateChartContainer(param));

        out.write("</div>");
      }

      out.write("</center>");
    }

    // Either the hideDataTable feature or Logic.HideDataTable suffices to hide the table.
    boolean shouldHideDataTable = hasFeature("hideDataTable") ||
        DictionaryHelper.booleanValue(this, getConfig().getChildIgnoreCase("Logic." +
            "HideDataTable"), false);

    // discard the table output when the data table is hidden
    Writer htmlOutput = shouldHideDataTable ? new Writer() {
      @Override
      public void write(char[] cbuf, int off, int len) throws IOException {
      }

      @Override
      public void flush() throws IOException {
      }

      @Override
      public void close() throws IOException {
      }
    } : out;

    // Runs the query and renders the table. When the table is hidden the writer above discards the
    // markup, yet the query still runs, so chart analyzers still receive rows.
    generateHtml(htmlOutput, fieldList, permission);

    // Chart content is emitted only now, after the data pass has filled the generators.
    if (chartGenerators.size() > 0) {
      // The script runs on page load through fs_addLoadEvent and gathers every chart's content
      // into one generateChart function.
      out.write("<script type=\"text/javascript\">fs_addLoadEvent(function(){\n");
      out.write("\tvar generateChart = function(){\n");

      for (Map.Entry<ChartGenerator.Parameter, ChartGenerator> entry : chartGeneratorParameterMap.entrySet()) {
        ChartGenerator.Parameter param = entry.getKey();
        ChartGenerator generator = entry.getValue();

        // write to output
        out.write(generator.generateChartContent(param));
      }

      out.write("\n\t}\n");

      // When $.fn.highcharts is absent, a placeholder object is set first, then export.js and
      // chart.js are fetched from the context path and generateChart runs as chart.js's load
      // callback; otherwise the charts are drawn at once. A later block on the same page sees the
      // placeholder and takes the direct branch.
      out.write("\tif($.fn.highcharts == null){\n");
      out.write("\t\t$.fn.highcharts = {};\n");
      out.write("\t\t$.getScript('");
      out.write(getContextPath());
      out.write("/js/export.js');\n");
      out.write("\t\t$.getScript('");
      out.write(getContextPath());
      out.write("/js/chart.js',generateChart);\n");
      out.write("\t} else generateChart();\n");

      out.write("});</script>\n");
    }
  }

  /**
   * Prepares per-column templates, escaping flags, hidden columns and key and name indexes for a
   * TableJsonMaterialGenerator and delegates everything to it; no query runs in this method. The
   * generateHtml flag is passed through unchanged in the parameters.
   */
  public void generateTableJsonMaterial(Writer out, String permission, boolean generateHtml) throws Exception {
    DictionaryNode nd;

    // get query node
    nd = getConfig().getChildIgnoreCase("Query");

    List<DictionaryNode> fieldList = buildFieldList(nd);

    // A field list is required here, unlike the Html path, which falls back to result-set
    // metadata.
    if (fieldList == null) {
      throw new Exception("Field list must be declared to generate DataTable ajax");
    }

    List<Integer> hiddenFieldIndexes = null;

    // hidden field list
    List<String> hiddenFields = StringUtil.toStringVector(getString(getConfig(), "Html.HiddenFields"));

    // Request HiddenFields adds to the configured list: one value arrives as a String and several
    // as a List, and an empty String adds nothing.
    Object requestHiddenFields = getParameters().get("HiddenFields");

    if (requestHiddenFields != null) {
      if (requestHiddenFields instanceof String) {
        if (!requestHiddenFields.equals("")) {
          hiddenFields.add((String) requestHiddenFields);
        }
      } else if (requestHiddenFields instanceof List) {
        hiddenFields.addAll((List<String>) requestHiddenFields);
      }
    }

    if (hiddenFields != null && hiddenFields.size() > 0) {
      // Names become zero-based indexes into fieldList, in request order with repeats dropped; an
      // unknown name throws.
      hiddenFieldIndexes = buildHiddenFieldIndexes(fieldList, hiddenFields);
    }

    String keyField = getString(getConfig(), "Logic.KeyField");
    int keyFieldIndex = -1;

    if (keyField != null && !keyField.isEmpty()) {
      // Key and name fields are located by name in the full field list and stay -1 when not
      // configured.
      keyFieldIndex = DictionaryHelper.getChildIndexByName(fieldList, keyField, true);
    }

    String nameField = getString(getConfig(), "Logic.NameField");
    int nameFieldIndex = -1;

    if (nameField != null && !nameField.isEmpty()) {
      nameFieldIndex = DictionaryHelper.getChildIndexByName(fieldList, nameField, true);
    }

    // Shifts key and name indexes from full-list positions to positions among visible columns by
    // counting hidden columns at or before each. Example: fields A, B, C, D with key C (index 2)
    // and A hidden give key index 1. An index of -1 is never shifted, since hidden indexes are at
    // least 0.
    if (hiddenFieldIndexes != null) {
      int keyAmt = 0;
      int nameAmt = 0;

      for (int hiddenFieldIndex : hiddenFieldIndexes) {
        if (hiddenFieldIndex <= keyFieldIndex) {
          keyAmt++;
        }

        if (hiddenFieldIndex <= nameFieldIndex) {
          nameAmt++;
        }
      }

      keyFieldIndex -= keyAmt;
      nameFieldIndex -= nameAmt;
    }

    List<String> htmlList = new ArrayList<>();
    List<String> openHtmlList = new ArrayList<>();
    List<String> closeHtmlList = new ArrayList<>();
    List<Boolean> escapeHtmlList = new ArrayList<>();

    // Extra attributes for the table tag fall back to cellspacing and cellpadding when
    // Html.TableExtra gives nothing.
    String tableExtra = StringUtil.nvlEx(getString(getConfig(), "Html.TableExtra"),
        "cellspacing=\"1px\" cellpadding=\"0px\"");

    // prepare Html output
    for (DictionaryNode fieldNode : fieldList) {
      // A dictionary entry named after the field plus .ValueTemplate wins over the field's Html
      // node; a field with neither gets null, keeping every list aligned at one entry per field.
      String htmlFormat = getString(getDictionary(), fieldNode.getNodeName() + ".ValueTemplate");

      if (htmlFormat == null || htmlFormat.isEmpty()) {
        htmlFormat = getString(fieldNode, "Html");
      }

      if (htmlFormat != null && !htmlFormat.isEmpty()) {
        htmlList.add(htmlFormat);
      } else {
        htmlList.add(null);
      }

      openHtmlList.add(getString(fieldNode, "OpenHtml"));
      closeHtmlList.add(getString(fieldNode, "CloseHtml"));

      DictionaryNode escapeHtmlNode = fieldNode.getChildIgnoreCase("EscapeHtml");
      String escapeHtmlValue = escapeHtmlNode == null ? null : getString(escapeHtmlNode);

      // Escaping is on by default: a missing or empty EscapeHtml value means true, and any value
      // other than true, ignoring case, turns it off, so no or 0 disable it while TRUE keeps it.
      escapeHtmlList.add(escapeHtmlValue == null || escapeHtmlValue.isEmpty() || Boolean.parseBoolean(escapeHtmlValue));
    }

    TableJsonMaterialGenerator generator = null;

    // initialize generator for Html
    DictionaryNode generatorClassNode = getConfig().getChildIgnoreCase("Html.AjaxGenerator");

    // Html.AjaxGenerator may name an implementation class, created through Class.newInstance,
    // which needs an accessible no-argument constructor; an empty value keeps the default
    // implementation.
    if (generatorClassNode != null) {
      String generatorClass = getString(generatorClassNode);

      if (generatorClass != null && !generatorClass.isEmpty()) {
        generator = ReflectionUtil.loadClass(generatorClassNode,
            TableJsonMaterialGenerator.class).newInstance();
      }
    }

    if (generator == null) {
      generator = new TableJsonMaterialGeneratorImpl();
    }

    TableJsonMaterialGeneratorParams params = new TableJsonMaterialGeneratorParams();

    // Each Logic flag defaults to false, so every column and button shows unless configured off.
    params.hideIndexColumn = DictionaryHelper.booleanValue(this, getConfig()
        .getChildIgnoreCase("Logic.HideIndexColumn"), false);

    params.hideActionColumn = DictionaryHelper.booleanValue(this, getConfig()
        .getChildIgnoreCase("Logic.HideActionColumn"), false);

    params.hideDetailButton = DictionaryHelper.booleanValue(this, getConfig()
        .getChildIgnoreCase("Logic.HideDetailButton"), false);

    params.hideCopyButton = DictionaryHelper.booleanValue(this, getConfig()
        .getChildIgnoreCase("Logic.HideCopyButton"), false);

    params.hideModifyButton = DictionaryHelper.booleanValue(this, getConfig()
        .getChildIgnoreCase("Logic.HideModifyButton"), false);

    params.hideRemoveButton = DictionaryHelper.booleanValue(this, getConfig()
        .getChildIgnoreCase("Logic.HideRemoveButton"), false);

    params.hideSelectionColumn = DictionaryHelper.booleanValue(this, getConfig()
        .getChildIgnoreCase("Logic.HideSelectionColumn"), false);

    params.disableHeaderSort = DictionaryHelper.booleanValue(this, getConfig()
        .getChildIgnoreCase("Logic.DisableHeaderSort"), false);

    params.caller = this;
    params.output = out;
    params.fieldList = fieldList;
    params.hiddenFieldIndexes = hiddenFieldIndexes;
    // This generator receives the row style field by name, whereas the table generators receive
    // its index.
    params.rowStyleField = getString(getConfig(), "Html.RowStyleField");
    params.dic = getDictionary();
    params.cnf = getConfig();
    // Column count is the full field list size; hidden columns are passed separately, not removed.
    params.columnCount = fieldList.size();
    params.keyFieldIndex = keyFieldIndex;
    params.nameFieldIndex = nameFieldIndex;
    params.permission = permission;
    params.htmlList = htmlList;
    params.openHtmlList = openHtmlList;
    params.closeHtmlList = closeHtmlList;
    params.escapeHtmlList = escapeHtmlList;
    params.tableExtra = tableExtra;
    params.generateHtml = generateHtml;

    // generate html
    generator.generate(params);
  }

  /**
   * Builds the field list from the Query node and writes the Json response through the private
   * overload.
   */
  public void generateJson(Writer out) throws Exception {
    DictionaryNode nd;

    // get query node
    nd = getConfig().getChildIgnoreCase("Query");

    List<DictionaryNode> fieldList = buildFieldList(nd);

    generateJson(out, fieldList);
  }

  /**
   * Builds the select statement from this action's own Query node.
   */
  public SqlClause buildQueryStatement() throws Exception {
    DictionaryNode queryNode;

    // get query node
    queryNode = getConfig().getChildIgnoreCase("Query");

    return buildQueryStatement(queryNode);
  }

  /**
   * Build an SQL select clause from the given query configuration node.
   *
   * @param nd
   */
  public SqlClause buildQueryStatement(DictionaryNode nd) throws Exception {
    return DBHelper.buildQueryStatement(this, nd);
  }

  /*
   * Generate the HTML table for the query result. When Query.Grouping is
   * configured the rows are grouped into hierachy data first. Create, modify
   * and remove rights are granted by the letters I, U and D in the permission
   * string.
   */
  private void generateHtml(Writer out, List<DictionaryNode> fieldList,
                            String permission) throws Exception {
    // hidden field index list
    List<Integer> hiddenFieldIndexes = null;

    // hidden field list
    List<String> hiddenFields = StringUtil.toStringVector(getString(getConfig(), "Html.HiddenFields"));

    Object requestHiddenFields = getParameters().get("HiddenFields");

    if (requestHiddenFields != null) {
      if (requestHiddenFields instanceof String) {
        if (!requestHiddenFields.equals("")) {
          hiddenFields.add((String) requestHiddenFields);
        }
      } else if (requestHiddenFields instanceof List) {
        hiddenFields.addAll((List<String>) requestHiddenFields);
      }
    }

    if (hiddenFields != null && hiddenFields.size() > 0) {
      hiddenFieldIndexes = buildHiddenFieldIndexes(fieldList, hiddenFields);
    }

    // Stays -1 unless Html.RowStyleField is set; a name not in the field list throws.
    int rowStyleFieldIndex = -1;

    String rowStyleField = getString(getConfig(), "Html.RowStyleField");

    if (rowStyleField != null && !rowStyleField.isEmpty()) {
      rowStyleFieldIndex = getFieldIndex(fieldList, rowStyleField);
    }

    String keyField = getString(getConfig(), "Logic.KeyField");
    int keyFieldIndex = -1;

    // These null checks let the method run without a field list; key and name indexes then stay -1
    // and columns come from result-set metadata.
    if (fieldList != null) {
      if (keyField != null && !keyField.isEmpty()) {
        keyFieldIndex = DictionaryHelper.getChildIndexByName(fieldList, keyField, true);
      }
    }

    String nameField = getString(getConfig(), "Logic.NameField");
    int nameFieldIndex = -1;

    if (fieldList != null) {
      if (nameField != null && !nameField.isEmpty()) {
        nameFieldIndex = DictionaryHelper.getChildIndexByName(fieldList, nameField, true);
      }
    }

    // Same shift to visible-column positions as in generateTableJsonMaterial.
    if (hiddenFieldIndexes != null) {
      int keyAmt = 0;
      int nameAmt = 0;

      for (int hiddenFieldIndex : hiddenFieldIndexes) {
        if (hiddenFieldIndex <= keyFieldIndex) {
          keyAmt++;
        }

        if (hiddenFieldIndex <= nameFieldIndex) {
          nameAmt++;
        }
      }

      keyFieldIndex -= keyAmt;
      nameFieldIndex -= nameAmt;
    }

    List<String> htmlList = new ArrayList<>();
    List<String> openHtmlList = new ArrayList<>();
    List<String> closeHtmlList = new ArrayList<>();
    List<Boolean> escapeHtmlList = new ArrayList<>();

    String tableExtra = StringUtil.nvlEx(getString(getConfig(), "Html.TableExtra"),
        "cellspacing=\"1px\" cellpadding=\"0px\"");

    // prepare Html output
    if (fieldList != null) {
      for (DictionaryNode fieldNode : fieldList) {
        String htmlFormat = getString(getDictionary(), fieldNode.getNodeName() + ".ValueTemplate");

        if (htmlFormat == null || htmlFormat.isEmpty()) {
          // set from field list configuration
          htmlFormat = getString(fieldNode, "Html");
        }

        if (htmlFormat != null && !htmlFormat.isEmpty()) {
          htmlList.add(htmlFormat);
        } else {
          htmlList.add(null);
        }

        openHtmlList.add(getString(fieldNode, "OpenHtml"));
        closeHtmlList.add(getString(fieldNode, "CloseHtml"));

        DictionaryNode escapeHtmlNode = fieldNode.getChildIgnoreCase("EscapeHtml");
        String escapeHtmlValue = escapeHtmlNode == null ? null : getString(escapeHtmlNode);

        escapeHtmlList.add(escapeHtmlValue == null || escapeHtmlValue.isEmpty() ||
            Boolean.parseBoolean(escapeHtmlValue));
      }
    }

    String groupingStyle;
    List<Integer> groupColumnIndexes = null;

    // Each grouping name becomes a field index in the listed order; an undeclared name throws.
    List<String> groups = StringUtil.toStringVector(getString(getConfig(), "Query.Grouping"));

    if (groups != null && groups.size() > 0) {
      groupColumnIndexes = new ArrayList<>();

      for (String group : groups) {
        groupColumnIndexes.add(getFieldIndex(fieldList, group));
      }
    }

    // get grouping style
    groupingStyle = getString(getConfig(), "Query.Grouping.Style");

    // Grouped branch: every row passes through all analyzers and the grouped HierachyData is
    // rendered, instead of streaming the ResultSet to the generator.
    if (groupColumnIndexes != null && groupColumnIndexes.size() > 0) {
      // generate hierachy data

      // get grouping separation field index
      int groupSeparationIndex = -1;
      String groupSeparationField = getString(getConfig(), "Query.Grouping.SeparateDimensionAt");

      if (groupSeparationField != null && !groupSeparationField.isEmpty()) {
        int groupSeparationFieldIndex = getFieldIndex(fieldList, groupSeparationField);
        // Stores a position in the grouping list, not a field index. Example: Grouping
        // Region,Year,Month with SeparateDimensionAt Year gives 1; a field that is not a grouping
        // field gives -1.
        groupSeparationIndex = groupColumnIndexes.indexOf(groupSeparationFieldIndex);
      }

      // A new GroupingAnalyzer is made per call and appended after any chart generators, so each
      // row reaches it after them.
      GroupingAnalyzer groupingAnalyzer = new GroupingAnalyzer();
      groupingAnalyzer.setGroupColumnIndexes(groupColumnIndexes);
      groupingAnalyzer.setGroupSeparationIndex(groupSeparationIndex);

      groupingAnalyzer.setRemoveUnnecessaryTotalData(DictionaryHelper.booleanValue(this, getConfig()
          .getChildIgnoreCase("Query.Grouping.RemoveUnnecessaryTotalData"), false));

      // add additional analyzer
      addAnalyzer(groupingAnalyzer);

      SqlClause clause = buildQueryStatement();

      // lastSql is set before the statement runs, so it holds the query text even when execution
      // fails.
      lastSql = clause.createPlainStatement();

      // analyze data
      List<Integer> columnTypes;

      // Statement and result set close when this block ends, so every row must be consumed by the
      // analyzers inside it.
      try (PreparedStatement stmt = clause.createPreparedStatement(getConnection());
           ResultSet rs = stmt.executeQuery()) {
        // Without a field list the column count comes from result-set metadata.
        groupingAnalyzer.setColumnCount(fieldList == null ? rs.getMetaData().getColumnCount() : fieldList.size());

        columnTypes = determineColumnTypes(rs, fieldList == null ? rs.getMetaData().getColumnCount() :
            fieldList.size());

        // Unlike the flat branch, startRowIndex is not read here; the iterator is given 0 and the
        // Html row limit.
        ResultSetIterator iterator = new ResultSetIterator(rs, columnTypes, 0, getMaximumHtmlRowFetched());

        // start analyzing
        for (DataAnalyzer analyzer : analyzers) {
          // Each analyzer gets begin once, analyze for every row, then end; the list is not null
          // here because the grouping analyzer was just added.
          analyzer.begin();
        }

        while (iterator.hasNext()) {
          Object[] row = iterator.next();

          for (DataAnalyzer analyzer : analyzers) {
            analyzer.analyze(row);
          }
        }

        // end analyzing
        for (DataAnalyzer analyzer : analyzers) {
          analyzer.end();
        }
      } catch (Exception ex) {
        // Logs the SQL text at INFO and rethrows the same exception; the resources are already
        // closed when this runs.
        debugger.log(Level.INFO, "SQL Statement:\n{0}", clause.getSql());
        throw ex;
      }

      // get css classes and formats
      List<String> cssClasses = determineCssClasses(fieldList, columnTypes);
      // Types, CSS classes and formats are lists indexed like the columns.
      List<Format> formats = determineFormat(fieldList, columnTypes);

      HierachyDataHtmlGenerator generator = null;

      // initialize generator for Html
      DictionaryNode generatorClassNode = getConfig().getChildIgnoreCase("Html.Generator");

      // The same Html.Generator node is loaded as a HierachyDataHtmlGenerator here and as a
      // ResultSetDataHtmlGenerator in the flat branch, so a configured class must implement the
      // interface of whichever branch runs.
      if (generatorClassNode != null) {
        String generatorClass = getString(generatorClassNode);

        if (generatorClass != null && !generatorClass.isEmpty()) {
          generator = ReflectionUtil.loadClass(generatorClassNode,
              HierachyDataHtmlGenerator.class).newInstance();
        }
      }

      if (generator == null) {
        generator = new HierachyDataHtmlGeneratorImpl();
      }

      HierachyDataHtmlGeneratorParams params = new HierachyDataHtmlGeneratorParams();

      params.caller = this;
      params.output = out;
      params.fieldList = fieldList;
      params.hiddenFieldIndexes = hiddenFieldIndexes;
      params.rowStyleFieldIndex = rowStyleFieldIndex;
      params.dic = getDictionary();
      params.cnf = getConfig();
      // Equals the field list size, or the result-set column count when there is no field list.
      params.columnCount = columnTypes.size();
      params.keyFieldIndex = keyFieldIndex;
      params.nameFieldIndex = nameFieldIndex;
      params.createPermissionGranted = permission.indexOf('I') >= 0;
      params.modifyPermissionGranted = permission.indexOf('U') >= 0;
      params.removePermissionGranted = permission.indexOf('D') >= 0;
      params.cssClasses = cssClasses;
      params.formats = formats;
      params.htmlList = htmlList;
      params.openHtmlList = openHtmlList;
      params.closeHtmlList = closeHtmlList;
      params.escapeHtmlList = escapeHtmlList;

      params.tableExtra = tableExtra;

      params.parameters = getParameters();
      params.groupColumnIndexes = groupColumnIndexes;

      // set grouping style: 1 for cascade, 0 otherwise
      if (groupingStyle != null && groupingStyle.equalsIgnoreCase("Cascade")) {
        // Cascade, in any case, selects style 1; any other or missing value gives 0.
        params.groupingStyle = 1;
      } else {
        params.groupingStyle = 0;
      }

      params.groupSeparationIndex = groupSeparationIndex;
      params.columnHeaderStructure = groupingAnalyzer.getColumnHeaderStructure();

      // The analyzed data is cast to HierachyData, and the column header structure above was read
      // from the same analyzer after end.
      generator.generate(params, (HierachyData) groupingAnalyzer.getAnalyzedData());
    } else {
      // generate normal Html

      SqlClause clause = buildQueryStatement();

      lastSql = clause.createPlainStatement();

      // Prepared directly with a scroll-insensitive, read-only cursor; applyArgs must run before
      // executeQuery so the clause's arguments are bound.
      try (PreparedStatement stmt = getConnection().prepareStatement(clause.getSql(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
        clause.applyArgs(stmt);

        try (ResultSet rs = stmt.executeQuery()) {
          List<Integer> columnTypes = determineColumnTypes(rs, fieldList == null ? rs.getMetaData().getColumnCount() :
              fieldList.size());

          // get css classes and formats
          List<String> cssClasses = determineCssClasses(fieldList, columnTypes);
          List<Format> formats = determineFormat(fieldList, columnTypes);

          ResultSetDataHtmlGenerator generator = null;

          // initialize generator for Html
          DictionaryNode generatorClassNode = getConfig().getChildIgnoreCase("Html.Generator");

          if (generatorClassNode != null) {
            String generatorClass = getString(generatorClassNode);

            if (generatorClass != null && !generatorClass.isEmpty()) {
              generator = ReflectionUtil.loadClass(generatorClassNode,
                  ResultSetDataHtmlGenerator.class).newInstance();
            }
          }

          if (generator == null) {
            generator = new ResultSetDataHtmlGeneratorImpl();
          }

          int startRowIndex = 0;

          String startRowIndexValue = (String) getParameters().get("startRowIndex");

          if (startRowIndexValue != null && !startRowIndexValue.isEmpty()) {
            // The request value is 1-based and this index 0-based: 1 gives 0 and 21 gives 20. A
            // missing or empty value gives 0, a non-numeric one throws NumberFormatException, and
            // the cast expects a single String value.
            startRowIndex = Integer.parseInt(startRowIndexValue) - 1;
          }

          ResultSetDataHtmlGeneratorParams params = new ResultSetDataHtmlGeneratorParams();

          params.hideIndexColumn = DictionaryHelper.booleanValue(this, getConfig()
              .getChildIgnoreCase("Logic.HideIndexColumn"), false);

          params.hideActionColumn = DictionaryHelper.booleanValue(this, getConfig()
              .getChildIgnoreCase("Logic.HideActionColumn"), false);

          params.hideDetailButton = DictionaryHelper.booleanValue(this, getConfig()
              .getChildIgnoreCase("Logic.HideDetailButton"), false);

          params.hideCopyButton = DictionaryHelper.booleanValue(this, getConfig()
              .getChildIgnoreCase("Logic.HideCopyButton"), false);

          params.hideModifyButton = DictionaryHelper.booleanValue(this, getConfig()
              .getChildIgnoreCase("Logic.HideModifyButton"), false);

          params.hideRemoveButton = DictionaryHelper.booleanValue(this, getConfig()
              .getChildIgnoreCase("Logic.HideRemoveButton"), false);

          params.hideSelectionColumn = DictionaryHelper.booleanValue(this, getConfig()
              .getChildIgnoreCase("Logic.HideSelectionColumn"), false);

          params.disableHeaderSort = DictionaryHelper.booleanValue(this, getConfig()
              .getChildIgnoreCase("Logic.DisableHeaderSort"), false);

          params.caller = this;
          params.output = out;
          params.fieldList = fieldList;
          params.startRowIndex = startRowIndex;
          params.hiddenFieldIndexes = hiddenFieldIndexes;
          params.rowStyleFieldIndex = rowStyleFieldIndex;
          params.dic = getDictionary();
          params.cnf = getConfig();
          params.columnCount = fieldList == null ? rs.getMetaData().getColumnCount() : fieldList.size();
          params.keyFieldIndex = keyFieldIndex;
          params.nameFieldIndex = nameFieldIndex;
          params.createPermissionGranted = permission.indexOf('I') >= 0;
          params.modifyPermissionGranted = permission.indexOf('U') >= 0;
          params.removePermissionGranted = permission.indexOf('D') >= 0;
          params.cssClasses = cssClasses;
          params.formats = formats;
          params.htmlList = htmlList;
          params.openHtmlList = openHtmlList;
          params.closeHtmlList = closeHtmlList;
          params.escapeHtmlList = escapeHtmlList;

          params.tableExtra = tableExtra;

          params.parameters = getParameters();
          params.columnTypes = columnTypes;
          // The row limit and analyzer list go to the generator, which receives any chart
          // analyzers this way; the list is null when none were added.
          params.maxRowFetched = getMaximumHtmlRowFetched();
          params.analyzers = analyzers;

          // generate html
          generator.generate(params, rs);
        }
      } catch (Exception ex) {
        debugger.log(Level.INFO, "SQL Statement:\n{0}", clause.getSql());
        throw ex;
      }
    }
  }

  /*
   * Generate an AJAX response for a JSON request
   */
  private void generateJson(Writer out, List<DictionaryNode> fieldList) throws Exception {
    // The statement comes from the Query node; the field list argument only sizes the columns.
    SqlClause clause = buildQueryStatement();

    lastSql = clause.createPlainStatement();

    // Same cursor setup as the flat Html path: applyArgs before executeQuery.
    try (PreparedStatement stmt = getConnection().prepareStatement(clause.getSql(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
      clause.applyArgs(stmt);

      try (ResultSet rs = stmt.executeQuery()) {
        List<Integer> columnTypes = determineColumnTypes(rs, fieldList == null ? rs.getMetaData().getColumnCount() :
            fieldList.size());

        JsonGenerator generator = null;

        // initialize generator for Json
        DictionaryNode generatorClassNode = getConfig().getChildIgnoreCase("Json.Generator");

        if (generatorClassNode != null) {
          String generatorClass = getString(generatorClassNode);

          if (generatorClass != null && !generatorClass.isEmpty()) {
            generator = ReflectionUtil.loadClass(generatorClassNode,
                JsonGenerator.class).newInstance();
          }
        }

        if (generator == null) {
          generator = new JsonGeneratorImpl();
        }

        int startRowIndex = 0;

        String startRowIndexValue = (String) getParameters().get("startRowIndex");

        if (startRowIndexValue != null && !startRowIndexValue.isEmpty()) {
          // Converted from 1-based to 0-based as in the Html path.
          startRowIndex = Integer.parseInt(startRowIndexValue) - 1;
        }

        JsonGeneratorParams params = new JsonGeneratorParams();

        params.caller = this;
        params.output = out;
        params.fieldList = fieldList;
        params.startRowIndex = startRowIndex;
        params.cnf = getConfig();
        params.columnCount = fieldList == null ? rs.getMetaData().getColumnCount() : fieldList.size();
        params.columnTypes = columnTypes;
        // Json has its own row limit, 15 unless configured.
        params.maxRowFetched = getMaximumJsonRowFetched();

        // generate json
        generator.generate(params, rs);
      }
    } catch (Exception ex) {
      debugger.log(Level.INFO, "SQL Statement:\n{0}", clause.getSql());
      throw ex;
    }
  }

  /**
   * Determine the CSS class of each data column for generating Html table.
   *
   * @param fieldList
   * @param columnTypes
   */
  private List<String> determineCssClasses(List<DictionaryNode> fieldList, List<Integer> columnTypes) throws Exception {
    // One entry per column type. Without a field list each class comes from CSS_CLASS_BY_TYPE;
    // otherwise a field's CssClass wins, then a field with a non-empty MappedValue gets the String
    // class, which is null, and the rest use their column type.
    List<String> cssClasses = new ArrayList<>();

    for (int index = 0; index < columnTypes.size(); index++) {
      int columnType = columnTypes.get(index);

      if (fieldList == null) {
        cssClasses.add(CSS_CLASS_BY_TYPE.get(columnType));
      } else {
        // Indexed in step with columnTypes, which has one entry per field when a field list
        // exists.
        DictionaryNode fieldNode = fieldList.get(index);

        String cssClass = getString(fieldNode, "CssClass");

        if (cssClass != null && !cssClass.isEmpty()) {
          cssClasses.add(cssClass);
        } else {
          // set from column type; a field with a mapped value uses the
          // String CSS class
          String mappedValue = fieldNode.getStringIgnoreCase("MappedValue");

          if (mappedValue != null && !mappedValue.isEmpty()) {
            cssClasses.add(CSS_CLASS_BY_TYPE.get(TYPE_STRING));
          } else {
            cssClasses.add(CSS_CLASS_BY_TYPE.get(columnType));
          }
        }
      }
    }

    return cssClasses;
  }

  /**
   * Determine the format of each data column for generating Html table.
   *
   * @param fieldList
   * @param columnTypes
   */
  public List<Format> determineFormat(List<DictionaryNode> fieldList, List<Integer> columnTypes) throws Exception {
    // Returns one Format or null per column. A field's Format pattern wins and is built for the
    // column's type; otherwise the type default is cloned. Example: Format #,##0.0 on a FLOAT
    // column gives a DecimalFormat, while the same pattern on a String column gives null.
    List<Format> formats = new ArrayList<>();

    for (int index = 0; index < columnTypes.size(); index++) {
      int columnType = columnTypes.get(index);

      Format typeFormat = FORMAT_BY_TYPE.get(columnType);
      if (fieldList == null) {
        // Clones keep each column's format separate from the shared static instances.
        formats.add(typeFormat == null ? null : (Format) typeFormat.clone());
      } else {
        DictionaryNode fieldNode = fieldList.get(index);

        // get pattern string from Format
        String formatPattern = getString(fieldNode, "Format");

        if (formatPattern != null && !formatPattern.isEmpty()) {
          if (columnType == TYPE_INTEGER) {
            formats.add(new DecimalFormat(formatPattern));
          } else if (columnType == TYPE_FLOAT) {
            formats.add(new DecimalFormat(formatPattern));
          } else if (columnType == TYPE_DATE) {
            formats.add(new SimpleDateFormat(formatPattern));
          } else {
            formats.add(null);
          }
        } else {
          // set from column type
          formats.add(typeFormat == null ? null : (Format) typeFormat.clone());
        }
      }
    }

    return formats;
  }

  /**
   * Determine the basic type of each data column from its SQL type name,
   * precision and scale. Types not matched by TypeConversion default to
   * String.
   *
   * @param rs
   * @param columnCount number of leading columns to inspect
   */
  public static List<Integer> determineColumnTypes(ResultSet rs, int columnCount) throws SQLException {
    // The cache key joins type name, precision and scale, e.g. NUMBER(10,0), so one type name with
    // a different scale can map to a different basic type.
    ResultSetMetaData metaData = rs.getMetaData();

    List<Integer> columnTypes = new ArrayList<>();

    for (int index = 0; index < columnCount; index++) {
      // JDBC column indexes start at 1, hence index + 1.
      String sqlType = metaData.getColumnTypeName(index + 1) + "(" + metaData.getPrecision(index + 1) + "," +
          metaData.getScale(index + 1) + ")";

      // try to read from cache
      Integer type = CACHED_TYPE_CONVERSION.get(sqlType);

      if (type == null) {
        // Patterns are tried in TYPE_CONVERSION order and must match the whole signature; the
        // first match wins. Example: a pattern NUMBER\(\d+,0\) under INTEGER matches NUMBER(10,0)
        // but not NUMBER(10,2).
        for (Map.Entry<Integer, Pattern> entry : TYPE_CONVERSION.entrySet()) {
          if (entry.getValue().matcher(sqlType).matches()) {
            type = entry.getKey();
            break;
          }
        }

        // An unmatched signature is logged and cached as String, so the warning appears once per
        // signature, or a few times if threads race on it.
        if (type == null) {
          debugger.log(Level.WARNING, "SQL type {0} is not configured in TypeConversion in admin server config," +
              " default to String", sqlType);
          type = TYPE_STRING;
        }

        // store to cache
        CACHED_TYPE_CONVERSION.put(sqlType, type);
      }

      columnTypes.add(type);
    }

    return columnTypes;
  }

  /**
   * Build a hidden field index list
   *
   * @param fieldList
   * @param hiddenFields
   */
  public List<Integer> buildHiddenFieldIndexes(List<DictionaryNode> fieldList, List<String> hiddenFields) throws
      Exception {
    // A null field list yields an empty list, not null. Indexes follow the order of hiddenFields,
    // and a name given twice appears once.
    List<Integer> hiddenFieldIndexes = new ArrayList<>();

    if (fieldList != null) {
      for (String hiddenField : hiddenFields) {
        // getFieldIndex throws for a name not in the field list, so every stored index is valid.
        int index = getFieldIndex(fieldList, hiddenField);
        if (!hiddenFieldIndexes.contains(index)) {
          hiddenFieldIndexes.add(index);
        }
      }
    }

    return hiddenFieldIndexes;
  }

  /**
   * Append "name=value&amp;" to the buffer, URL-escaping the value.
   *
   * @param buffer
   * @param name
   * @param value
   */
  private void addUrlParameter(StringBuilder buffer, String name, String value) {
    // Example: name q with an empty or null value gives q=&; otherwise the value is URL-escaped
    // between = and &.
    buffer.append(name);
    buffer.append('=');

    if (value != null && !value.isEmpty()) {
      buffer.append(StringEscapeUtil.escapeUrl(value));
    }

    // A trailing & is always appended, so a chain of calls leaves one at the end.
    buffer.append('&');
  }

  /**
   * Get field index in a field list
   *
   * @param fieldList
   * @param fieldName
   */
  protected int getFieldIndex(List<DictionaryNode> fieldList, String fieldName) throws Exception {
    // Matches node names ignoring case and returns the first match's zero-based position; a null
    // list or unknown name throws, so callers never receive -1.
    if (fieldList != null) {
      int index = 0;

      for (DictionaryNode fieldNode : fieldList) {
        if (fieldNode.getNodeName().equalsIgnoreCase(fieldName)) {
          return index;
        }

        index++;
      }
    }

    // The message names Query.FieldList whichever list was searched.
    throw new Exception("The field named  '" + fieldName + "' is not declared in 'Query.FieldList' node");
  }

  /**
   * Generate an Xlsx spreadsheet file from the query result. When
   * Query.Grouping is configured the rows are grouped into hierachy data
   * first.
   */
  public void generateXlsx(String exportFile) throws Exception {
    // Captured once and passed to whichever generator runs.
    DictionaryNode dic = getDictionary();

    DictionaryNode queryNode;
    // get query node
    queryNode = getConfig().getChildIgnoreCase("Query");

    // Unlike the Html path, no chart generators are set up here; only analyzers already registered
    // and the grouping analyzer see rows.
    List<DictionaryNode> fieldList = buildFieldList(queryNode);

    List<Integer> groupColumnIndexes = null;

    // get grouping fields
    List<String> groups = StringUtil.toStringVector(getString(getConfig(), "Query.Grouping"));

    if (groups != null && groups.size() > 0) {
      groupColumnIndexes = new ArrayList<>();

      for (String group : groups) {
        groupColumnIndexes.add(getFieldIndex(fieldList, group));
      }
    }

    // get grouping style
    String groupingStyle = getString(getConfig(), "Query.Grouping.Style");

    // get template configuration path
    String templatePath = getString(getConfig(), "Xlsx.Template");

    // The template path is also the cache key for getCachedDictionary below, so each distinct path
    // is cached separately.
    if (templatePath == null || templatePath.isEmpty()) {
      // The default is the resource base followed by the package path, i.e.
      // "com/tellelor/wak/default_xlsx.dic" for this package.
      templatePath = getResourceBase() + DEFAULT_TEMPLATE;
    }

    // cache the template configuration
    Dictionary templateConfig = Dictionary.getCachedDictionary(templatePath, DICTIONARY_CACHE);

    List<Integer> hiddenFieldIndexes = null;
    // Xlsx has its own HiddenFields list; request HiddenFields is added to it as in the Html path.
    List<String> hiddenFields = StringUtil.toStringVector(getString(getConfig(), "Xlsx.HiddenFields"));

    Object requestHiddenFields = getParameters().get("HiddenFields");

    if (requestHiddenFields != null) {
      if (requestHiddenFields instanceof String) {
        if (!requestHiddenFields.equals("")) {
          hiddenFields.add((String) requestHiddenFields);
        }
      } else if (requestHiddenFields instanceof List) {
        hiddenFields.addAll((List<String>) requestHiddenFields);
      }
    }

    if (hiddenFields != null && hiddenFields.size() > 0) {
      hiddenFieldIndexes = buildHiddenFieldIndexes(fieldList, hiddenFields);
    }

    int rowStyleFieldIndex = -1;

    // Xlsx.RowStyleField is independent of Html.RowStyleField; an undeclared name throws.
    String rowStyleField = getString(getConfig(), "Xlsx.RowStyleField");

    if (rowStyleField != null && !rowStyleField.isEmpty()) {
      rowStyleFieldIndex = getFieldIndex(fieldList, rowStyleField);
    }

    List<Double> columnWidths = new ArrayList<>();

    // Each width must parse as a double, or Double.valueOf throws NumberFormatException; widths
    // are passed in configured order.
    List<String> columnWidthStrings = StringUtil.toStringVector(getString(getConfig(), "Xlsx.ColumnWidths"));

    for (String columnWidthString : columnWidthStrings) {
      columnWidths.add(Double.valueOf(columnWidthString));
    }

    if (groupColumnIndexes != null && groupColumnIndexes.size() > 0) {
      // generate hierachy data

      // get grouping separation field index
      int groupSeparationIndex = -1;
      String groupSeparationField = getString(getConfig(), "Query.Grouping.SeparateDimensionAt");

      if (groupSeparationField != null && !groupSeparationField.isEmpty()) {
        int groupSeparationFieldIndex = getFieldIndex(fieldList, groupSeparationField);
        // A position in the grouping list, as in the Html path; -1 when the field is not a
        // grouping field.
        groupSeparationIndex = groupColumnIndexes.indexOf(groupSeparationFieldIndex);
      }

      // initialize hierachy data

      GroupingAnalyzer groupingAnalyzer = new GroupingAnalyzer();
      groupingAnalyzer.setGroupColumnIndexes(groupColumnIndexes);
      groupingAnalyzer.setGroupSeparationIndex(groupSeparationIndex);

      groupingAnalyzer.setRemoveUnnecessaryTotalData(DictionaryHelper.booleanValue(this, getConfig()
          .getChildIgnoreCase("Query.Grouping.RemoveUnnecessaryTotalData"), false));

      // add additional analyzer
      addAnalyzer(groupingAnalyzer);

      SqlClause clause = buildQueryStatement();

      lastSql = clause.createPlainStatement();

      // analyze data
      List<Integer> columnTypes;

      try (PreparedStatement stmt = clause.createPreparedStatement(getConnection());
           ResultSet rs = stmt.executeQuery()) {
        groupingAnalyzer.setColumnCount(fieldList == null ? rs.getMetaData().getColumnCount() : fieldList.size());

        columnTypes = determineColumnTypes(rs, fieldList == null ? rs.getMetaData().getColumnCount() :
            fieldList.size());

        // Grouped rows are capped by the Xlsx limit, 64000 unless configured.
        ResultSetIterator iterator = new ResultSetIterator(rs, columnTypes, 0, getMaximumXlsxRowFetched());

        // start analyzing
        for (DataAnalyzer analyzer : analyzers) {
          analyzer.begin();
        }

        while (iterator.hasNext()) {
          Object[] row = iterator.next();

          for (DataAnalyzer analyzer : analyzers) {
            analyzer.analyze(row);
          }
        }

        // end analyzing
        for (DataAnalyzer analyzer : analyzers) {
          analyzer.end();
        }
      } catch (Exception ex) {
        debugger.log(Level.INFO, "SQL Statement:\n{0}", clause.getSql());
        throw ex;
      }

      // get css classes and formats
      List<String> cssClasses = determineCssClasses(fieldList, columnTypes);
      List<Format> formats = determineFormat(fieldList, columnTypes);

      HierachyDataXlsxGenerator generator = null;

      // initialize generator for Xlsx
      DictionaryNode generatorClassNode = getConfig().getChildIgnoreCase("Xlsx.Generator");

      // Xlsx.Generator is loaded as a HierachyDataXlsxGenerator here and as a
      // ResultSetDataXlsxGenerator in the flat branch.
      if (generatorClassNode != null) {
        String generatorClass = getString(generatorClassNode);

        if (generatorClass != null && !generatorClass.isEmpty()) {
          generator = ReflectionUtil.loadClass(generatorClassNode,
              HierachyDataXlsxGenerator.class).newInstance();
        }
      }

      if (generator == null) {
        generator = new HierachyDataXlsxGeneratorImpl();
      }

      HierachyDataXlsxGeneratorParams params = new HierachyDataXlsxGeneratorParams();

      params.caller = this;
      params.outputPath = exportFile;
      params.parameters = getParameters();
      params.templateConfig = templateConfig;
      params.fieldList = fieldList;
      params.hiddenFieldIndexes = hiddenFieldIndexes;
      params.rowStyleFieldIndex = rowStyleFieldIndex;
      params.columnWidths = columnWidths;
      // The generator also gets the connection itself, still open after this method's result set
      // has closed.
      params.cn = getConnection();
      params.dic = dic;
      params.cnf = getConfig();
      params.columnCount = columnTypes.size();
      params.columnTypes = columnTypes;
      params.cssClasses = cssClasses;
      params.formats = formats;
      params.groupColumnIndexes = groupColumnIndexes;

      // set grouping style: 1 for cascade, 0 otherwise
      if (groupingStyle != null && groupingStyle.equalsIgnoreCase("Cascade")) {
        params.groupingStyle = 1;
      } else {
        params.groupingStyle = 0;
      }

      params.groupSeparationIndex = groupSeparationIndex;
      params.columnHeaderStructure = groupingAnalyzer.getColumnHeaderStructure();

      // Rendered after the try block, from data the analyzers already hold.
      generator.generate(params, (HierachyData) groupingAnalyzer.getAnalyzedData());
    } else {
      // generate normal Xlsx

      SqlClause clause = buildQueryStatement();

      lastSql = clause.createPlainStatement();

      // Same cursor setup as the flat Html path: applyArgs before executeQuery.
      try (PreparedStatement stmt = getConnection().prepareStatement(clause.getSql(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
        clause.applyArgs(stmt);

        try (ResultSet rs = stmt.executeQuery()) {
          List<Integer> columnTypes = determineColumnTypes(rs, fieldList == null ? rs.getMetaData().getColumnCount() :
              fieldList.size());

          // get css classes and formats
          List<String> cssClasses = determineCssClasses(fieldList, columnTypes);
          List<Format> formats = determineFormat(fieldList, columnTypes);

          ResultSetDataXlsxGenerator generator = null;

          // initialize generator for Xlsx
          DictionaryNode generatorClassNode = getConfig().getChildIgnoreCase("Xlsx.Generator");

          if (generatorClassNode != null) {
            String generatorClass = getString(generatorClassNode);

            if (generatorClass != null && !generatorClass.isEmpty()) {
              generator = ReflectionUtil.loadClass(generatorClassNode,
                  ResultSetDataXlsxGenerator.class).newInstance();
            }
          }

          if (generator == null) {
            generator = new ResultSetDataXlsxGeneratorImpl();
          }

          int startRowIndex = 0;

          String startRowIndexValue = (String) getParameters().get("startRowIndex");

          if (startRowIndexValue != null && !startRowIndexValue.isEmpty()) {
            // Converted from 1-based to 0-based as in the Html path.
            startRowIndex = Integer.parseInt(startRowIndexValue) - 1;
          }

          ResultSetDataXlsxGeneratorParams params = new ResultSetDataXlsxGeneratorParams();

          params.caller = this;
          params.startRowIndex = startRowIndex;
          params.outputPath = exportFile;
          params.parameters = getParameters();
          params.templateConfig = templateConfig;
          params.fieldList = fieldList;
          params.hiddenFieldIndexes = hiddenFieldIndexes;
          params.rowStyleFieldIndex = rowStyleFieldIndex;
          params.columnWidths = columnWidths;
          params.cn = getConnection();
          params.dic = dic;
          params.cnf = getConfig();
          params.columnCount = columnTypes.size();
          params.columnTypes = columnTypes;
          params.cssClasses = cssClasses;
          params.formats = formats;
          // Flat Xlsx rows are capped by the Xlsx limit, and analyzers are passed along as in the
          // Html path.
          params.maxRowFetched = getMaximumXlsxRowFetched();
          params.analyzers = analyzers;

          // generate xlsx
          generator.generate(params, rs);
        }
      } catch (Exception ex) {
        debugger.log(Level.INFO, "SQL Statement:\n{0}", clause.getSql());
        throw ex;
      }
    }
  }

  /**
   * Generate a delimited text file from the query result, using Csv.EOF as
   * field separator and Csv.EOR as row separator.
   */
  public void generateCsv(String exportFile) throws Exception {
    // Captured once and passed to the generator.
    DictionaryNode dic = getDictionary();

    DictionaryNode queryNode;
    // get query node
    queryNode = getConfig().getChildIgnoreCase("Query");

    List<DictionaryNode> fieldList = buildFieldList(queryNode);

    List<Integer> hiddenFieldIndexes = null;
    // Csv.HiddenFields works like the Html and Xlsx lists, with request HiddenFields added.
    List<String> hiddenFields = StringUtil.toStringVector(getString(getConfig(), "Csv.HiddenFields"));

    Object requestHiddenFields = getParameters().get("HiddenFields");

    if (requestHiddenFields != null) {
      if (requestHiddenFields instanceof String) {
        if (!requestHiddenFields.equals("")) {
          hiddenFields.add((String) requestHiddenFields);
        }
      } else if (requestHiddenFields instanceof List) {
        hiddenFields.addAll((List<String>) requestHiddenFields);
      }
    }

    if (hiddenFields != null && hiddenFields.size() > 0) {
      hiddenFieldIndexes = buildHiddenFieldIndexes(fieldList, hiddenFields);
    }

    SqlClause clause = buildQueryStatement();

    lastSql = clause.createPlainStatement();

    try (PreparedStatement stmt = getConnection().prepareStatement(clause.getSql(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
      // The catch below belongs to the inner try, so it logs only failures of the query and
      // generation; a failure in prepareStatement or applyArgs propagates without the SQL log
      // line.
      clause.applyArgs(stmt);

      try (ResultSet rs = stmt.executeQuery()) {
        // Csv receives formats but no CSS classes.
        List<Integer> columnTypes = determineColumnTypes(rs, fieldList == null ? rs.getMetaData().getColumnCount() :
            fieldList.size());

        // get formats
        List<Format> formats = determineFormat(fieldList, columnTypes);

        ResultSetDataCsvGenerator generator = null;

        // initialize generator for Csv
        DictionaryNode generatorClassNode = getConfig().getChildIgnoreCase("Csv.Generator");

        if (generatorClassNode != null) {
          String generatorClass = getString(generatorClassNode);

          if (generatorClass != null && !generatorClass.isEmpty()) {
            generator = ReflectionUtil.loadClass(generatorClassNode,
                ResultSetDataCsvGenerator.class).newInstance();
          }
        }

        if (generator == null) {
          generator = new ResultSetDataCsvGeneratorImpl();
        }

        int startRowIndex = 0;

        String startRowIndexValue = (String) getParameters().get("startRowIndex");

        if (startRowIndexValue != null && !startRowIndexValue.isEmpty()) {
          // Converted from 1-based to 0-based as in the Html path.
          startRowIndex = Integer.parseInt(startRowIndexValue) - 1;
        }

        ResultSetDataCsvGeneratorParams params = new ResultSetDataCsvGeneratorParams();

        params.caller = this;
        params.startRowIndex = startRowIndex;
        params.outputPath = exportFile;
        params.parameters = getParameters();
        params.fieldList = fieldList;
        params.hiddenFieldIndexes = hiddenFieldIndexes;
        params.cn = getConnection();
        params.dic = dic;
        params.cnf = getConfig();
        params.columnCount = columnTypes.size();
        params.columnTypes = columnTypes;
        params.formats = formats;
        params.maxRowFetched = getMaximumCsvRowFetched();
        // The field separator falls back to a tab and the row separator to a newline when Csv.EOF
        // or Csv.EOR gives nothing; setting EOF to a comma yields comma-separated rows.
        params.EOF = StringUtil.nvlEx(getString(getConfig(), "Csv.EOF"), "\t");
        params.EOR = StringUtil.nvlEx(getString(getConfig(), "Csv.EOR"), "\n");

        // generate header
        params.generateHeader = !DictionaryHelper.booleanValue(this,
            getConfig().getChildIgnoreCase("Csv.HideHeader"), false);

        // generate csv
        generator.generate(params, rs);
      } catch (Exception ex) {
        // Logs the SQL text at INFO and rethrows the same exception.
        debugger.log(Level.INFO, "SQL Statement:\n{0}", clause.getSql());
        throw ex;
      }
    }
  }

  /**
   * Check that the named chart is declared in the Chart node of the
   * configuration.
   *
   * @param chartName
   */
  protected void addChartAnalyzer(String chartName) throws Exception {
    DictionaryNode chartConfig;

    // get chart configuration
    chartConfig = getConfig().getChildIgnoreCase("Chart." + chartName);

    // The Chart lookup ignores case; a missing node raises an exception naming the chart.
    if (chartConfig == null) {
      throw new Exception("Chart named '" + chartName + "' is not declared in Chart node");
    }
  }

  /**
   * Check that the named chart is declared in the Chart node of the
   * configuration.
   */
  public void generateChart(String chartName, String exportFile) throws Exception {
    DictionaryNode chartConfig;

    // get chart configuration
    chartConfig = getConfig().getChildIgnoreCase("Chart." + chartName);

    // The Chart lookup ignores case; a missing node raises an exception naming the chart.
    if (chartConfig == null) {
      throw new Exception("Chart named '" + chartName + "' is not declared in Chart node");
    }
  }

  /**
   * Get maximum number of data that can be generated as an HTML table. The
   * default value is 15 if this attribute is not given in the configuration.
   */
  protected int getMaximumHtmlRowFetched() throws Exception {
    // Integer.valueOf throws NumberFormatException for a non-numeric value; a zero or negative
    // value is returned as configured.
    String maxRowNumberValue = getString(getConfig(), "Html.MaximumRowFetched");

    if (maxRowNumberValue != null && !maxRowNumberValue.isEmpty()) {
      return Integer.valueOf(maxRowNumberValue);
    }

    return 15;
  }

  /**
   * Get maximum number of data that can be generated as a JSON object. The
   * default value is 15 if this attribute is not given in the configuration.
   */
  protected int getMaximumJsonRowFetched() throws Exception {
    // Read and parsed the same way as the Html limit.
    String maxRowNumberValue = getString(getConfig(), "Json.MaximumRowFetched");

    if (maxRowNumberValue != null && !maxRowNumberValue.isEmpty()) {
      return Integer.valueOf(maxRowNumberValue);
    }

    return 15;
  }

  /**
   * Get maximum number of data that can be generated as an XLSX spreadsheet
   * file. The default value is 64000.
   */
  protected int getMaximumXlsxRowFetched() throws Exception {
    // Read and parsed the same way as the Html limit, with a larger default.
    String maxRowNumberValue = getString(getConfig(), "Xlsx.MaximumRowFetched");

    if (maxRowNumberValue != null && !maxRowNumberValue.isEmpty()) {
      return Integer.valueOf(maxRowNumberValue);
    }

    return 64000;
  }

  /**
   * Get maximum number of data that can be generated as a CSV file. The
   * default value is 20000000.
   */
  protected int getMaximumCsvRowFetched() throws Exception {
    // Read and parsed the same way as the Html limit; the default still fits in an int.
    String maxRowNumberValue = getString(getConfig(), "Csv.MaximumRowFetched");

    if (maxRowNumberValue != null && !maxRowNumberValue.isEmpty()) {
      return Integer.valueOf(maxRowNumberValue);
    }

    return 20000000;
  }

}

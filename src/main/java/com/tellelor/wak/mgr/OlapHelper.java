/*
 * Builds OLAP cross-tab reports from a configuration node. queryOlapData composes and runs a
 * grouped SQL query, then folds the rows into a nested map tree: "d" holds per-value children and
 * "t" holds rolled-up totals. genHtml turns that tree into OlapNode objects, splits the dimensions
 * at breakIndex into row headers and column headers, and builds the thead. It then maps every
 * column path to a column index and walks the tree to emit one body row per row-dimension node.
 * buildQuerySourceClause and generateSourceDataToCsv reuse the same filter logic to export the
 * ungrouped source rows as tab-separated text.
 */
package com.tellelor.wak.mgr;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.sql.SqlClause;
import com.tellelor.util.IntegerHolder;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.Action;
import com.tellelor.wak.DBAction;
import com.tellelor.wak.generator.csv.ResultSetDataCsvGenerator;
import com.tellelor.wak.generator.csv.ResultSetDataCsvGeneratorImpl;
import com.tellelor.wak.generator.csv.ResultSetDataCsvGeneratorParams;
import com.tellelor.wak.html.HtmlHelper;

import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "rawtypes", "unused"})
public class OlapHelper {

    // Turns any java.util.Date value, including java.sql.Timestamp, into epoch milliseconds as a
    // Long. Date dimension values therefore become numeric tree keys, and formatDimension later
    // parses their string form back into a Date.
    private static Object getResultSetData(ResultSet rs, int index) throws Exception {
        Object result = rs.getObject(index);
        if (result instanceof Date) {
            return ((Date) result).getTime();
        }

        return result;
    }

    // Runs with no report options, so no filters apply and every dimension uses its first level.
    public static Map queryOlapData(Action action, DictionaryNode config, Map parameters) throws Exception {
        return queryOlapData(action, config, parameters, null);
    }

    // Returns a map with "dimensions" and "measures" metadata lists, the "data" tree and optional
    // header, footer and extra strings. The tree has one nesting step per dimension, and every
    // leaf holds a measure list in column order.
    public static Map queryOlapData(Action action, DictionaryNode config, Map parameters, Map reportOptions) throws Exception {
        List<Boolean> canDrillDowns = new LinkedList<>();
        List<DictionaryNode> dimensionLevelNodes = new LinkedList<>();
        List<DictionaryNode> dimensionRootNodes = new LinkedList<>();
        Map<List<DictionaryNode>, List<Map>> dimensionFilterMap = new HashMap<>();

        {
            // "dm" maps a dimension node name to its options: "f" is a list of filter maps, each
            // holding a value under "v", and "l" is the chosen level index.
            Map dimensionOptions = reportOptions == null ? null : (Map) reportOptions.get("dm");

            DictionaryNode dimensionNode = config.getChildIgnoreCase("Dimension");
            for (DictionaryNode node : dimensionNode.getChildList()) {
                dimensionRootNodes.add(node);
                DictionaryNode levelNode = node.getChild("Level");
                List<DictionaryNode> levelNodes = levelNode == null ? null : levelNode.getChildList();
                String dimensionKey = node.getNodeName();

                Map options = dimensionOptions == null ? null : (Map) dimensionOptions.get(dimensionKey);
                List filter = options == null ? null : (List) options.get("f");

                // The level list is the map key, so position i in the filter list binds to level
                // i. A dimension without levels is wrapped in a one-element list holding the
                // dimension node itself, so its single filter uses that node's column.
                if (filter != null && !filter.isEmpty()) {
                    List<DictionaryNode> levels = levelNodes;
                    if (levels == null || levels.isEmpty()) {
                        levels = new LinkedList<>();
                        levels.add(node);
                    }
                    dimensionFilterMap.put(levels, filter);
                }

                // Without levels, the dimension node itself supplies the column and drill-down is
                // impossible.
                if (levelNodes == null || levelNodes.isEmpty()) {
                    canDrillDowns.add(false);
                    dimensionLevelNodes.add(node);
                    continue;
                }

                int level = 0;
                Object v = options == null ? null : options.get("l");
                if (v != null) {
                    level = ((Number) v).intValue();
                }

                // Levels above the last are clamped. With three levels, "l" = 5 becomes 2 and
                // canDrillDown is false, while "l" = 1 stays 1 and canDrillDown is true because
                // one deeper level remains.
                if (level >= levelNodes.size()) {
                    level = levelNodes.size() - 1;
                }

                canDrillDowns.add(level < (levelNodes.size() - 1));
                dimensionLevelNodes.add(levelNodes.get(level));
            }
        }

        List<String> dimensionNames = new LinkedList<>();
        List<Boolean> dimensionHasTotal = new LinkedList<>();
        List<String> groupingNames = new LinkedList<>();
        DictionaryNode measureNode = config.getChildIgnoreCase("Measure");
        List<String> measureNames = action.getChildValueList(measureNode);
        Map<Integer, Map<Number, Object>> dimensionMappedValue = new HashMap<>();
        List<String> groupByNames = new LinkedList<>();

        {
            int fieldIndex = 0;
            // The node's value is the column expression. The same position index links
            // dimensionNames, dimensionHasTotal and dimensionMappedValue.
            for (DictionaryNode node : dimensionLevelNodes) {
                dimensionNames.add(action.getString(node));
                // An IgnoreGroupBy child keeps the column out of the cube and out of the
                // grouping() flags, so such a dimension never produces rolled-up rows.
                if (node.getChild("IgnoreGroupBy") == null) {
                    groupByNames.add(action.getString(node));
                    groupingNames.add("grouping(" + action.getString(node) + ")");
                    dimensionHasTotal.add(true);
                } else {
                    dimensionHasTotal.add(false);
                }

                // The value mapping is stored by dimension position so the row loop can translate
                // raw database values into display values.
                Map mappedValue = HtmlHelper.getMappedData(action, node);
                if (mappedValue != null) {
                    dimensionMappedValue.put(fieldIndex, mappedValue);
                }

                fieldIndex += 1;
            }
        }

        int dimensionCount = dimensionNames.size();
        int measureCount = measureNames.size();

        // Column order is all dimensions, then all measures, then one grouping() flag per grouped
        // dimension. The row loop reads columns by a running index that relies on exactly this
        // order.
        StringBuilder selectStatement = new StringBuilder("SELECT ");
        List<String> fields = new LinkedList<>(dimensionNames);
        fields.addAll(measureNames);
        fields.addAll(groupingNames);
        selectStatement.append(StringUtil.join(fields));

        selectStatement.append(" FROM ");
        selectStatement.append(action.getString(config, "TableName"));

        SqlClause conditionClause = null;

        DictionaryNode conditionNode = config.getChildIgnoreCase("Condition");
        if (conditionNode != null) {
            conditionClause = DBHelper.createConditionSqlClause(action, conditionNode, parameters, " AND ", true, true, true);
            String fixedCondition = action.getString(conditionNode);
            if (fixedCondition != null && !fixedCondition.isEmpty()) {
                // The node's own text becomes a fixed condition that precedes the parameter-driven
                // conditions, joined with AND.
                conditionClause.prepend(fixedCondition, null, " AND ", "");
            }
        }

        SqlClause filterClause = new SqlClause();

        // Each non-empty filter value adds "column=?" with a bound argument. Filters from every
        // dimension are ANDed together.
        for (Map.Entry<List<DictionaryNode>, List<Map>> dimensionFilterEntry : dimensionFilterMap.entrySet()) {
            List<DictionaryNode> levelNodes = dimensionFilterEntry.getKey();
            List<Map> dimensionFilter = dimensionFilterEntry.getValue();

            for (int filterLevel = 0; filterLevel < dimensionFilter.size(); filterLevel++) {
                Map filter = dimensionFilter.get(filterLevel);
                Object filterValue = filter.get("v");

                // Null or empty-string values mean "no filter at this level" and are skipped
                // without shifting the level index.
                if (filterValue == null || (filterValue instanceof String && ((String) filterValue).isEmpty())) {
                    continue;
                }

                DictionaryNode levelNode = levelNodes.get(filterLevel);
                List<Object> args = new LinkedList<Object>();

                String type = StringUtil.nvl(levelNode.getString("Type"), "");
                // For DATE levels, the value is epoch milliseconds, given either as a number or as
                // decimal text, and is bound as a Timestamp.
                if (type.equalsIgnoreCase("DATE")) {
                    if (filterValue instanceof Number) {
                        args.add(new Timestamp(((Number) filterValue).longValue()));
                    } else {
                        args.add(new Timestamp(Long.valueOf((String) filterValue)));
                    }
                } else {
                    // Filters arrive as display values, so the mapping is searched in reverse,
                    // ignoring case. With a mapping {"1" -> "Active"}, the filter "active" binds
                    // "1". A value with no match is bound unchanged.
                    Map<String, String> mappedValue = HtmlHelper.getMappedData(action, levelNode);
                    if (mappedValue != null) {
                        for (Map.Entry<String, String> entry : mappedValue.entrySet()) {
                            if (entry.getValue().equalsIgnoreCase((String) filterValue)) {
                                filterValue = entry.getKey();
                                break;
                            }
                        }
                    }
                    args.add(filterValue);
                }

                filterClause.append(action.getString(levelNode) + "=?", args, " AND ", "");
            }
        }

        // With no Condition node, the filter clause alone forms the WHERE part.
        if (conditionClause == null) {
            conditionClause = filterClause;
        } else {
            conditionClause.append(filterClause, " AND ", "");
        }

        SqlClause clause = new SqlClause(selectStatement.toString());
        clause.append(conditionClause, " WHERE ", "");

        String groupBySQL = action.getString(config, "GroupByStatement");
        if (groupBySQL == null || groupBySQL.isEmpty()) {
            // The default grouping is a SQL CUBE over the grouped dimensions. For region and year,
            // the result also has rows where one or both columns are rolled up, and grouping(col)
            // is 1 on those rows.
            groupBySQL = " GROUP BY cube(" + StringUtil.join(groupByNames) + ")";
        }

        clause.append(groupBySQL, null, " ", "");

        // PreStatement is placed before the SELECT and PostStatement after the GROUP BY, each
        // separated by a space.
        String preSQL = action.getString(config, "PreStatement");
        if (preSQL != null && !preSQL.isEmpty()) {
            clause.prepend(preSQL, null, " ", "");
        }

        String postSQL = action.getString(config, "PostStatement");
        if (postSQL != null && !postSQL.isEmpty()) {
            clause.append(postSQL, null, " ", "");
        }

        // The plain form of the statement is recorded before execution, so it is available even
        // when the query fails.
        action.setLastSql(clause.createPlainStatement());

        Map root = new LinkedHashMap();

        List<Integer> columnTypes;

        try {
            try (
                    PreparedStatement stmt = clause.createPreparedStatement(action.getConnection());
                    ResultSet rs = stmt.executeQuery()
            ) {
                // Column types are taken only for the dimension and measure columns. The trailing
                // grouping flags are left out, so the indexes line up with the metadata lists
                // built later.
                columnTypes = DBAction.determineColumnTypes(rs, dimensionCount + measureCount);
                while (rs.next()) {
                    List<Object> dimensionValues = new LinkedList<>();
                    int rsColumnIndex = 1;

                    for (int i = 0; i < dimensionCount; i++) {
                        Map mappedValue = dimensionMappedValue.get(i);
                        Object value = getResultSetData(rs, rsColumnIndex++);

                        if (mappedValue != null) {
                            // Mapped dimensions store the display value, or null when the raw
                            // value has no entry. A null database value is looked up under "".
                            value = mappedValue.get(StringUtil.nvl(value, ""));
                        }

                        dimensionValues.add(value);
                    }

                    List<Object> measureValues = new LinkedList<>();
                    for (int i = 0; i < measureCount; i++) {
                        measureValues.add(getResultSetData(rs, rsColumnIndex++));
                    }

                    // Each row descends one map level per dimension except the last. At each step
                    // the grouping flag decides whether the row belongs under a concrete value
                    // ("d") or under the rolled-up branch ("t").
                    Map parent = root;
                    for (int i = 0; i < dimensionValues.size() - 1; i++) {
                        Map child;
                        Object dimensionValue = dimensionValues.get(i);
                        if (dimensionHasTotal.get(i)) {
                            // Grouping flags are read only for dimensions that have one, in the
                            // same order they were selected. A flag of 1 marks that this dimension
                            // is rolled up in the current row.
                            if (rs.getInt(rsColumnIndex++) != 1) {
                                Map data = (Map) parent.get("d");
                                if (data == null) {
                                    data = new LinkedHashMap();
                                    parent.put("d", data);
                                }
                                child = (Map) data.get(dimensionValue);
                                if (child == null) {
                                    child = new LinkedHashMap();
                                    data.put(dimensionValue, child);
                                }
                            } else {
                                // All rows rolled up on this dimension share one "t" map under the
                                // parent. No value key is added here, because the rolled-up column
                                // carries no meaningful value.
                                Map data = (Map) parent.get("t");
                                if (data == null) {
                                    data = new LinkedHashMap();
                                    parent.put("t", data);
                                }
                                child = data;
                            }
                        } else {
                            Map data = (Map) parent.get("d");
                            if (data == null) {
                                data = new LinkedHashMap();
                                parent.put("d", data);
                            }
                            child = (Map) data.get(dimensionValue);
                            if (child == null) {
                                child = new LinkedHashMap();
                                data.put(dimensionValue, child);
                            }
                            // A dimension without grouping has no rolled-up rows, so "t" is
                            // pointed at the child just reached. Code that follows "t" then still
                            // finds data at this level.
                            parent.put("t", child);
                        }
                        parent = child;
                    }

                    // The last dimension stores the measure list directly, keyed by its value, or
                    // as "t" when that dimension is rolled up.
                    Object dimensionValue = dimensionValues.get(dimensionValues.size() - 1);
                    if (dimensionHasTotal.get(dimensionValues.size() - 1)) {
                        if (rs.getInt(rsColumnIndex++) != 1) {
                            Map data = (Map) parent.get("d");
                            if (data == null) {
                                data = new LinkedHashMap();
                                parent.put("d", data);
                            }
                            data.put(dimensionValue, measureValues);
                        } else {
                            parent.put("t", measureValues);
                        }
                    } else {
                        Map data = (Map) parent.get("d");
                        if (data == null) {
                            data = new LinkedHashMap();
                            parent.put("d", data);
                        }
                        data.put(dimensionValue, measureValues);
                        // With no grouping on the last dimension, the same measure list serves
                        // both as the value entry and as the total.
                        parent.put("t", measureValues);
                    }
                }
            }
        }
        catch (Exception ex) {
            // The composed clause is printed to standard output before the exception is rethrown
            // unchanged.
            System.out.println(clause);
            throw ex;
        }

        // Dimension metadata follows the selected levels in order. "name" comes from the root
        // dimension node, so drill-down options stay keyed by the dimension rather than by the
        // level.
        List<Map> dimensions = new LinkedList<>();
        int columnIndex = 0;
        for (DictionaryNode nd : dimensionLevelNodes) {
            // Add dimension column
            Map dimension = new HashMap();
            dimension.put("name", dimensionRootNodes.get(columnIndex).getNodeName());
            dimension.put("canDrillDown", canDrillDowns.get(columnIndex));
            // Captions come from the dictionary, keyed by the level node name, and the total
            // caption uses the key name + ".Total". genHtml omits total rows when the total
            // caption is empty.
            dimension.put("caption", action.getString(action.getDictionary(), nd.getNodeName()));
            dimension.put("totalCaption", action.getString(action.getDictionary(), nd.getNodeName() + ".Total"));
            String format = action.getString(nd, "Format");
            if (format != null && !format.isEmpty()) {
                dimension.put("format", format);
            }
            dimension.put("type", columnTypes.get(columnIndex++));
            dimensions.add(dimension);
        }

        List<Map> measures = new LinkedList<>();
        for (DictionaryNode nd : measureNode.getChildList()) {
            Map measure = new HashMap();
            measure.put("name", nd.getNodeName());
            measure.put("caption", action.getString(action.getDictionary(), nd.getNodeName()));
            String totalFirst = action.getString(nd, "TotalFirst");
            if (totalFirst != null && !totalFirst.isEmpty()) {
                measure.put("totalFirst", Boolean.valueOf(totalFirst));
            }
            String hideTotal = action.getString(nd, "HideTotal");
            if (hideTotal != null && !hideTotal.isEmpty()) {
                measure.put("hideTotal", Boolean.valueOf(hideTotal));
            }
            String collapse = action.getString(nd, "Collapse");
            if (collapse != null && !collapse.isEmpty()) {
                measure.put("collapse", Integer.valueOf(collapse));
            }
            String format = action.getString(nd, "Format");
            if (format != null && !format.isEmpty()) {
                measure.put("format", format);
            }
            // columnIndex continues from the dimension count, so measure types are read from the
            // measure columns. The type is forced to TYPE_STRING when a value mapping is
            // registered at the current index.
            measure.put("type", dimensionMappedValue.get(columnIndex) != null ? Integer.valueOf(DBAction.TYPE_STRING) : columnTypes.get(columnIndex++));
            measures.add(measure);
        }

        Map result = new LinkedHashMap();
        result.put("dimensions", dimensions);
        result.put("measures", measures);
        result.put("data", root);

        // Optional presentation strings are copied only when non-empty. tableExtra comes from the
        // action config, and the header and footer texts come from the dictionary.
        String tableExtra = action.getString(action.getConfig(), "Html.TableExtra");
        if (tableExtra != null && !tableExtra.isEmpty()) {
            result.put("tableExtra", tableExtra);
        }

        String tableHeader = action.getString(action.getDictionary(), "Table.Header");
        if (tableHeader != null && !tableHeader.isEmpty()) {
            result.put("tableHeader", tableHeader);
        }

        String tableFooter = action.getString(action.getDictionary(), "Table.Footer");
        if (tableFooter != null && !tableFooter.isEmpty()) {
            result.put("tableFooter", tableFooter);
        }

        String excelHeader = action.getString(action.getDictionary(), "Excel.Header");
        if (excelHeader != null && !excelHeader.isEmpty()) {
            result.put("excelHeader", excelHeader);
        }

        String excelFooter = action.getString(action.getDictionary(), "Excel.Footer");
        if (excelFooter != null && !excelFooter.isEmpty()) {
            result.put("excelFooter", excelFooter);
        }

        return result;
    }

    // Builds the source query with no report options, so no dimension filters apply.
    public static SqlClause buildQuerySourceClause(Action action, DictionaryNode config, Map parameters) throws Exception {
        return buildQuerySourceClause(action, config, parameters, null);
    }

    // Collects dimension filters exactly as queryOlapData does, but selects the SourceField
    // columns from SourceTableName without grouping. The clause is returned unexecuted, with its
    // bound arguments.
    public static SqlClause buildQuerySourceClause(Action action, DictionaryNode config, Map parameters, Map reportOptions) throws Exception {
        Map<List<DictionaryNode>, List<Map>> dimensionFilterMap = new HashMap<>();

        {
            Map dimensionOptions = reportOptions == null ? null : (Map) reportOptions.get("dm");

            DictionaryNode dimensionNode = config.getChildIgnoreCase("Dimension");
            for (DictionaryNode node : dimensionNode.getChildList()) {
                DictionaryNode levelNode = node.getChild("Level");
                List<DictionaryNode> levelNodes = levelNode == null ? null : levelNode.getChildList();
                String dimensionKey = node.getNodeName();

                Map options = dimensionOptions == null ? null : (Map) dimensionOptions.get(dimensionKey);
                List filter = options == null ? null : (List) options.get("f");

                if (filter != null && !filter.isEmpty()) {
                    List<DictionaryNode> levels = levelNodes;
                    if (levels == null || levels.isEmpty()) {
                        levels = new LinkedList<>();
                        levels.add(node);
                    }
                    dimensionFilterMap.put(levels, filter);
                }
            }
        }

        StringBuilder selectStatement = new StringBuilder("SELECT ");
        // The SELECT list is the values of the SourceField children, joined in order.
        List<String> fields = action.getChildValueList(config.getChild("SourceField"));
        selectStatement.append(StringUtil.join(fields));

        selectStatement.append(" FROM ");
        selectStatement.append(action.getString(config, "SourceTableName"));

        SqlClause conditionClause = null;

        // SourceCondition follows the same rules as Condition: parameter-driven conditions, with
        // the node's own text prepended as a fixed condition.
        DictionaryNode conditionNode = config.getChildIgnoreCase("SourceCondition");
        if (conditionNode != null) {
            conditionClause = DBHelper.createConditionSqlClause(action, conditionNode, parameters, " AND ", true, true, true);
            String fixedCondition = action.getString(conditionNode);
            if (fixedCondition != null && !fixedCondition.isEmpty()) {
                conditionClause.prepend(fixedCondition, null, " AND ", "");
            }
        }

        SqlClause filterClause = new SqlClause();

        // This filter loop mirrors the one in queryOlapData: level i of a dimension takes filter
        // i, DATE values become Timestamps, and display values are mapped back to keys.
        for (Map.Entry<List<DictionaryNode>, List<Map>> dimensionFilterEntry : dimensionFilterMap.entrySet()) {
            List<DictionaryNode> levelNodes = dimensionFilterEntry.getKey();
            List<Map> dimensionFilter = dimensionFilterEntry.getValue();

            for (int filterLevel = 0; filterLevel < dimensionFilter.size(); filterLevel++) {
                Map filter = dimensionFilter.get(filterLevel);
                Object filterValue = filter.get("v");

                if (filterValue == null || (filterValue instanceof String && ((String) filterValue).isEmpty())) {
                    continue;
                }

                DictionaryNode levelNode = levelNodes.get(filterLevel);
                List<Object> args = new LinkedList<Object>();

                String type = StringUtil.nvl(levelNode.getString("Type"), "");
                if (type.equalsIgnoreCase("DATE")) {
                    if (filterValue instanceof Number) {
                        args.add(new Timestamp(((Number) filterValue).longValue()));
                    } else {
                        args.add(new Timestamp(Long.valueOf((String) filterValue)));
                    }
                } else {
                    Map<String, String> mappedValue = HtmlHelper.getMappedData(action, levelNode);
                    if (mappedValue != null) {
                        for (Map.Entry<String, String> entry : mappedValue.entrySet()) {
                            if (entry.getValue().equalsIgnoreCase((String) filterValue)) {
                                filterValue = entry.getKey();
                                break;
                            }
                        }
                    }
                    args.add(filterValue);
                }

                filterClause.append(action.getString(levelNode) + "=?", args, " AND ", "");
            }
        }

        if (conditionClause == null) {
            conditionClause = filterClause;
        } else {
            conditionClause.append(filterClause, " AND ", "");
        }

        SqlClause clause = new SqlClause(selectStatement.toString());
        clause.append(conditionClause, " WHERE ", "");

        String preSQL = action.getString(config, "SourcePreStatement");
        if (preSQL != null && !preSQL.isEmpty()) {
            clause.prepend(preSQL, null, " ", "");
        }

        String postSQL = action.getString(config, "SourcePostStatement");
        if (postSQL != null && !postSQL.isEmpty()) {
            clause.append(postSQL, null, " ", "");
        }

        return clause;
    }

    // Runs the source query and writes every row to exportFile through the CSV generator. The
    // action is cast to DBAction for format lookup, so it must be one.
    public static void generateSourceDataToCsv(Action action, DictionaryNode config, Map parameters, Map reportOptions, String exportFile) throws Exception {
        SqlClause clause = buildQuerySourceClause(action, config, parameters, reportOptions);

        try (
                PreparedStatement stmt = action.getConnection().prepareStatement(clause.getSql())
        ) {
            // The statement is prepared from the SQL text alone, so the clause's arguments must be
            // applied before executing it.
            clause.applyArgs(stmt);

            try (
                    ResultSet rs = stmt.executeQuery()
            ) {
                List<DictionaryNode> fieldList = config.getChild("SourceField").getChildList();
                List<Integer> columnTypes;

                // When SourceField has no children list, the column count falls back to the result
                // set metadata.
                columnTypes = DBAction.determineColumnTypes(rs, fieldList == null ? rs.getMetaData().getColumnCount() : fieldList.size());

                List<Format> formats = ((DBAction) action).determineFormat(fieldList, columnTypes);

                ResultSetDataCsvGenerator generator = new ResultSetDataCsvGeneratorImpl();
                ResultSetDataCsvGeneratorParams params = new ResultSetDataCsvGeneratorParams();

                params.caller = action;
                params.startRowIndex = 0;
                params.outputPath = exportFile;
                params.parameters = action.getParameters();
                params.fieldList = fieldList;
                params.hiddenFieldIndexes = null;
                params.cn = action.getConnection();
                params.dic = action.getDictionary();
                params.cnf = action.getConfig();
                params.columnCount = columnTypes.size();
                params.columnTypes = columnTypes;
                params.formats = formats;
                // The row limit is set to Integer.MAX_VALUE so every row is exported. Fields are
                // separated by tabs and records by newlines, with a header line first.
                params.maxRowFetched = Integer.MAX_VALUE;
                params.EOF = "\t";
                params.EOR = "\n";
                params.generateHeader = true;

                generator.generate(params, rs);
            }
            catch (Exception ex) {
                // The SQL text is printed to standard output before the exception is rethrown.
                System.out.println("SQL Statement:\n" + clause.getSql());
                throw ex;
            }
        }
    }

    private static class OlapNode {
        /**
         * Child nodes keyed by dimension value, kept in query order.
         */
        public Map<Object, OlapNode> children;
        /**
         * Measure values for this node, indexed like the measure list. At a leaf this is the row's
         * own list; above a leaf it is the full rollup beneath the node.
         */
        public List<Object> data;
        /**
         * The node built from the "t" branch, shaped like a value node of the same level, and used
         * for total rows and total columns.
         */
        public OlapNode total;
        /**
         * Number of table rows this node's header cell covers, set by fillRowSpan.
         */
        public Integer span;
    }

    // Converts the "d"/"t" map tree into OlapNodes. dimensionCount is the number of dimensions
    // still below reportData, and it drops by one per nesting step.
    private static OlapNode prepareReportData(List<Map> measures, Map reportData, int dimensionCount) {
        OlapNode result = new OlapNode();
        result.children = new LinkedHashMap<>();

        Map data = (Map) reportData.get("d");
        if (data != null) {
            for (Map.Entry<Object, Object> entry : (Set<Map.Entry<Object, Object>>) data.entrySet()) {
                OlapNode child;
                if (dimensionCount <= 1) {
                    child = new OlapNode();
                    child.data = (List<Object>) entry.getValue();
                } else {
                    child = prepareReportData(measures, (Map) entry.getValue(), dimensionCount - 1);
                }
                result.children.put(entry.getKey(), child);
            }
        }



        // The subtotal of everything below this node is reached by following "t" once per
        // remaining dimension. Example with three remaining dimensions: reportData.t.t.t is the
        // measure list where all three are rolled up.
        data = reportData;
        // The total node is built from the "t" branch with one dimension fewer, so it has the same
        // shape as a value node and can be walked the same way.
        // Without a "t" branch (no rolled-up rows) there is no total.
        if (dimensionCount > 1 && data.get("t") != null) {
            result.total = prepareReportData(measures, (Map) data.get("t"), dimensionCount - 1);
        }
        for (int i = dimensionCount - 1; i > 0 && data != null; i--) {
            data = (Map) data.get("t");
        }

        // data becomes null when any "t" link in the chain is missing, which leaves the node
        // without rollup values.
        result.data = data == null ? null : (List<Object>) data.get("t");

        // At the last dimension the total node simply reuses the node's own measures. Walkers that
        // descend into totals then find values at the same depth as the leaves.
        if (dimensionCount <= 1) {
            result.total = new OlapNode();
            result.total.data = result.data;
        }

        return result;
    }

    // Returning false from callback stops the walk below that node.
    private static abstract class RecursiveDataCallBack {
        public abstract boolean callback(OlapNode node, LinkedList<String> path);
    }

    // Pre-order walk that extends path with each child key. Total nodes are visited after the
    // children under the marker "${TR}". target limits depth: with target 1, nodes at depths 0 to
    // 2 get callbacks but depth-2 nodes are not descended.
    private static void recursiveData(OlapNode input, Integer target, RecursiveDataCallBack callback, LinkedList<String> path) {
        if (!callback.callback(input, path)) {
            return;
        }

        if (target != null && target < 0) {
            return;
        }

        if (input.children == null) {
            return;
        }

        for (Map.Entry<Object, OlapNode> entry : input.children.entrySet()) {
            path.add(entry.getKey().toString());
            recursiveData(entry.getValue(), target == null ? null : (target - 1), callback, path);
            path.removeLast();
        }

        // A total is visited only when there are at least two children, because a single value's
        // total would repeat that value's row.
        if (input.children.size() > 1 && input.total != null) {
            path.add("${TR}");
            recursiveData(input.total, target == null ? null : (target - 1), callback, path);
            path.removeLast();
        }
    }

    private static abstract class WithTotalDataCallBack {
        public abstract void callback(Map<Object, OlapNode> children);
    }

    // Follows the total link target times, stopping early at the first missing total, then hands
    // that node's children to the callback.
    private static void withTotalData(OlapNode input, int target, WithTotalDataCallBack callback) {
        if (target > 0) {
            OlapNode total = input.total;
            if (total != null) {
                withTotalData(total, target - 1, callback);
                return;
            }
        }

        callback.callback(input.children);
    }

    // Following root totals i times reaches a node whose children are the values of dimension i
    // across all rows of the dimensions before it, taken from the rolled-up branch.
    private static void fillLevelNames(List<String> output, OlapNode input, int target) {
        withTotalData(input, target, new WithTotalDataCallBack() {
            @Override
            public void callback(Map<Object, OlapNode> result) {
                for (Object name : result.keySet()) {
                    output.add(name.toString());
                }
            }
        });
    }

    private static List<String> getLevelNames(OlapNode input, int target) {
        List<String> result = new LinkedList<>();
        fillLevelNames(result, input, target);
        return result;
    }

    // For TYPE_DATE the value is epoch-milliseconds text, formatted with the dimension format or
    // dd/MM/yyyy HH:mm:ss.
    private static String formatDimension(Map dimension, Object value) {
        Number type = (Number) dimension.get("type");
        if (type.intValue() == DBAction.TYPE_DATE) {
            String format = (String) dimension.get("format");
            if (format == null || format.isEmpty()) {
                format = "dd/MM/yyyy HH:mm:ss";
            }
            Date d = new Date(Long.valueOf((String) value));
            return StringUtil.format(d, format);
        }

        return String.valueOf(value);
    }

    // The DecimalFormat is created once per measure and cached in the measure map under
    // "formatter". The default pattern "#,###" turns 1234567.8 into "1,234,568".
    private static DecimalFormat getMeasureFormatter(Map measure) {
        DecimalFormat formatter = (DecimalFormat) measure.get("formatter");
        if (formatter == null) {
            String format = (String) measure.get("format");
            if (format == null || format.isEmpty()) {
                format = "#,###";
            }
            formatter = new DecimalFormat(format);
            measure.put("formatter", formatter);
        }

        return formatter;
    }

    // Null and empty values give an empty cell. Non-numeric values are parsed as Double from their
    // string form before formatting.
    private static String formatMeasure(Map measure, Object value) {
        if (value == null || value.equals("")) {
            return "";
        }

        if (!(value instanceof Number)) {
            value = Double.valueOf(String.valueOf(value));
        }

        return getMeasureFormatter(measure).format(value);
    }

    // Assigns column indexes when measures sit below the dimension headers. Each leaf path yields
    // one column per measure, keyed as the measure index + "|" + path.
    private static void fillBottomColsPath(List<Map> dimensions, List<Map> measures, String colSeparator, String totalColName, Map<String, Integer> indexByPath, Map<Integer, Boolean> totalByIndex, List<Map> measureByIndex, List<String>[] colStruct, int colIndex, LinkedList<String> path, boolean isTotal) {
        if (colIndex >= colStruct.length) {
            for (int i = 0; i < measures.size(); i++) {
                String pathString = StringUtil.join(path, colSeparator);
                if (!pathString.isEmpty()) {
                    pathString = colSeparator + pathString;
                }
                pathString = i + pathString;
                indexByPath.put(pathString, measureByIndex.size());
                if (isTotal) {
                    totalByIndex.put(measureByIndex.size(), true);
                }
                measureByIndex.add(measures.get(i));
            }
            return;
        }

        // For colStruct [[A,B]] and two measures, the keys are 0|A=0, 1|A=1, 0|B=2, 1|B=3,
        // 0|${TC}=4 and 1|${TC}=5. The last two are marked as totals.
        Map colDimension = dimensions.get(colIndex);
        List<String> colNames = colStruct[colIndex];

        Boolean hideTotal = (Boolean) colDimension.get("hideTotal");
        // A total column group appears only when the level has at least two values and hideTotal
        // is not set. totalFirst puts it before the values, otherwise it comes after them.
        boolean shouldFillTotal = (hideTotal == null || !hideTotal) && colNames.size() > 1;

        Boolean totalFirst = (Boolean) colDimension.get("totalFirst");

        if (shouldFillTotal && (totalFirst != null && totalFirst)) {
            path.add(totalColName);
            fillBottomColsPath(dimensions, measures, colSeparator, totalColName, indexByPath, totalByIndex, measureByIndex, colStruct, colIndex + 1, path, true);
            path.removeLast();
        }

        for (String colName : colNames) {
            path.add(colName);
            fillBottomColsPath(dimensions, measures, colSeparator, totalColName, indexByPath, totalByIndex, measureByIndex, colStruct, colIndex + 1, path, isTotal);
            path.removeLast();
        }

        if (shouldFillTotal && (totalFirst == null || !totalFirst)) {
            path.add(totalColName);
            fillBottomColsPath(dimensions, measures, colSeparator, totalColName, indexByPath, totalByIndex, measureByIndex, colStruct, colIndex + 1, path, true);
            path.removeLast();
        }
    }

    // Assigns column indexes when each measure sits above its own column headers. The path starts
    // with the measure index, and each total is a single column keyed path + "|${TC}" with no
    // columns nested under it.
    private static void fillTopColsPath(Map measure, String colSeparator, String totalColName, Map<String, Integer> indexByPath, Map<Integer, Boolean> totalByIndex, List<Map> measureByIndex, List<String>[] colStruct, int colIndex, LinkedList<String> path) {
        Integer collapse = (Integer) measure.get("collapse");
        if (collapse == null) {
            collapse = 0;
        }
        int remain = colStruct.length - colIndex;

        if (colIndex >= colStruct.length) {
            indexByPath.put(StringUtil.join(path, colSeparator), measureByIndex.size());
            measureByIndex.add(measure);
            return;
        }

        List<String> colNames = colStruct[colIndex];

        Boolean hideTotal = (Boolean) measure.get("hideTotal");
        // collapse equal to the number of remaining levels hides this level's value columns and
        // keeps only the total. That total then shows even when the level has a single value.
        boolean shouldFillTotal = (hideTotal == null || !hideTotal) && (colNames.size() > 1 || (collapse > 0 && collapse == remain));

        Boolean totalFirst = (Boolean) measure.get("totalFirst");

        if (shouldFillTotal && (totalFirst != null && totalFirst)) {
            path.add(totalColName);
            indexByPath.put(StringUtil.join(path, colSeparator), measureByIndex.size());
            totalByIndex.put(measureByIndex.size(), true);
            measureByIndex.add(measure);
            path.removeLast();
        }

        // With colStruct [[A,B]] and measure 0, the keys are 0|A=0, 0|B=1 and 0|${TC}=2. With
        // collapse 1, only 0|${TC} remains.
        if (!(collapse > 0 && collapse == remain)) {
            for (String colName : colNames) {
                path.add(colName);
                fillTopColsPath(measure, colSeparator, totalColName, indexByPath, totalByIndex, measureByIndex, colStruct, colIndex + 1, path);
                path.removeLast();
            }
        }

        if (shouldFillTotal && (totalFirst == null || !totalFirst)) {
            path.add(totalColName);
            indexByPath.put(StringUtil.join(path, colSeparator), measureByIndex.size());
            totalByIndex.put(measureByIndex.size(), true);
            measureByIndex.add(measure);
            path.removeLast();
        }
    }

    // Computes row spans for header cells of the row dimensions (levels below breakIndex). Nodes
    // at or beyond breakIndex count as one row, since their values spread across columns.
    private static void fillRowSpan(List<Map> dimensions, OlapNode data, int breakIndex, int levelIndex) {
        if (data.total != null) {
            fillRowSpan(dimensions, data.total, breakIndex, levelIndex + 1);
        }

        if (levelIndex < breakIndex) {
            data.span = 0;

            // A row-dimension node spans the sum of its children's spans. Children with spans 1, 1
            // and 1 give a span of 3.
            for (OlapNode child : data.children.values()) {
                fillRowSpan(dimensions, child, breakIndex, levelIndex + 1);
                data.span += child.span;
            }

            // A total row is counted only when it will be rendered: at least two children and a
            // non-empty total caption. This matches the conditions in recursiveData and in the
            // genHtml callback, so children 1, 1, 1 plus a total give 4.
            if (data.children.size() > 1) {
                Map dimension = dimensions.get(levelIndex);
                String totalCaption = (String) dimension.get("totalCaption");
                if (totalCaption != null && !totalCaption.isEmpty()) {
                    data.span += (data.total == null ? 1 : data.total.span);
                }
            }

            // A node without children still occupies one row.
            if (data.span == 0) {
                data.span++;
            }
        } else {
            data.span = 1;
        }
    }

    // Fills valueRow for one row node by walking its whole subtree once per measure. A path joined
    // with "|" matches the keys from the fill*ColsPath methods, and the node's measure value lands
    // in that column.
    private static void fillRowData(OlapNode data, List<Map> measures, String colSeparator, final String totalColName, final Map<String, Integer> indexByPath, final Object[] valueRow) {
        for (int i = 0; i < measures.size(); i++) {
            LinkedList<String> path = new LinkedList<>();
            path.add(String.valueOf(i));
            final int measureIndex = i;

            recursiveData(data, null, new RecursiveDataCallBack() {
                @Override
                public boolean callback(OlapNode result, LinkedList<String> path) {
                    String colPath = StringUtil.join(path, colSeparator);
                    Integer colIndex = indexByPath.get(colPath);
                    if (colIndex != null && result.data != null) {
                        valueRow[colIndex] = result.data.get(measureIndex);
                    }

                    // Appending "|${TC}" to the path finds the total column of the level below
                    // this node, and that column is filled with this node's rollup value.
                    colIndex = indexByPath.get(colPath + colSeparator + totalColName);
                    if (colIndex != null && result.data != null) {
                        valueRow[colIndex] = result.data.get(measureIndex);
                    }

                    return true;
                }
            }, path);
        }
    }

    // Renders the OLAP table as HTML into out. reportOptions must not be null, since breakIndex,
    // measurePosition and showIndexColumn are read from it directly.
    public static void genHtml(Action action, DictionaryNode config, Map parameters, Map reportOptions, Writer out) throws Exception
    {
        Map reportData = queryOlapData(action, config, parameters, reportOptions);

        List<Map> dimensions = (List<Map>) reportData.get("dimensions");
        List<Map> measures = (List<Map>) reportData.get("measures");
        Map root = (Map) reportData.get("data");

        // The tree is built for all dimensions. breakIndex then decides how many leading
        // dimensions become row headers, and the rest become column headers.
        OlapNode data = prepareReportData(measures, root, dimensions.size());

        // Prepare columns structure and value
        Number breakIndexOption = (Number) reportOptions.get("breakIndex");
        // A missing or non-positive breakIndex puts every dimension on rows, which leaves
        // colStruct empty.
        if (breakIndexOption == null || breakIndexOption.intValue() <= 0) {
            breakIndexOption = dimensions.size();
        }
        int breakIndex = breakIndexOption.intValue();
        List<String>[] colStruct = new List[dimensions.size() - breakIndex];
        for (int i = breakIndex; i < dimensions.size(); i++) {
            final List<String> colNames = getLevelNames(data, i);
            colStruct[i - breakIndex] = colNames;
        }

        // Any value other than "bottom" is treated as "top".
        String measurePosition = (String) reportOptions.get("measurePosition");
        if (measurePosition == null) {
            measurePosition = "top";
        }

        int[] measureSpans = new int[measures.size()];
        int[][] colSpans;
        // colSpans[i][0] is the number of columns under one header of column level i. For two
        // measures and colStruct [[A,B],[X,Y,Z]], level 1 headers span 2 and level 0 headers span
        // 8, because X, Y, Z and the total each take two columns.
        if (measurePosition.equals("bottom")) {
            colSpans = new int[colStruct.length][];

            int span = 1;
            for (int i = colStruct.length - 1; i >= 0; i--) {
                span *= i == colStruct.length - 1 ? measures.size() : 1;
                colSpans[i] = new int[1];
                colSpans[i][0] = span;

                // a header of the dimension above spans every value (and total) of this one
                if (i > 0) {
                    int colCount = colStruct[i].size();
                    Map dimension = dimensions.get(breakIndex + i);
                    Boolean hideTotal = (Boolean) dimension.get("hideTotal");
                    if ((hideTotal == null || !hideTotal) && colCount > 1) {
                        colCount++;
                    }
                    span *= colCount;
                }
            }
        } else {
            // measureSpans[j] is the width of measure j's caption, and colSpans[j][i] is the width
            // of one header at level i. For colStruct [[A,B],[X,Y,Z]] without collapse, level 1
            // spans 1, level 0 spans 4, and the measure spans 2*4+1 = 9.
            colSpans = new int[measures.size()][];
            for (int j = 0; j < measures.size(); j++) {
                Map measure = measures.get(j);
                Integer collapse = (Integer) measure.get("collapse");
                if (collapse == null) {
                    collapse = 0;
                }
                measureSpans[j] = 1;
                colSpans[j] = new int[colStruct.length];
                for (int i = colStruct.length - 1; i >= 0; i--) {
                    int remain = colStruct.length - i;

                    // A level hidden by collapse adds no columns to the measure and does not
                    // multiply its width.
                    if (collapse > 0 && collapse == remain) {
                        colSpans[j][i] = 1;
                        continue;
                    }

                    colSpans[j][i] = measureSpans[j];
                    measureSpans[j] *= colStruct[i].size();

                    if ((collapse > 0 && collapse != remain - 1) || colStruct[i].size() > 1) {
                        Boolean hideTotal = (Boolean) measure.get("hideTotal");
                        if (hideTotal == null || !hideTotal) {
                            measureSpans[j]++;
                        }
                    }
                }
            }
        }

        StringBuilder tableHeader = new StringBuilder();
        // A non-empty Table.Header dictionary text replaces the whole generated thead.
        String customTableHeader = (String) reportData.get("tableHeader");

        if (customTableHeader != null && !customTableHeader.isEmpty()) {
            tableHeader.append(customTableHeader);
        }

        Boolean showIndexColumnOption = (Boolean) reportOptions.get("showIndexColumn");
        boolean showIndexColumn = (showIndexColumnOption != null && showIndexColumnOption);

        if (tableHeader.length() <= 0) {
            tableHeader.append("<thead class='data'><tr>");
            // Row-dimension captions and the index column span every header row: one per column
            // level plus the measure caption row.
            int rowSpan = dimensions.size() + 1 - breakIndex;
            if (showIndexColumn) {
                tableHeader.append("<th rowspan='").append(rowSpan).append("'>#</th>");
            }
            for (int i = 0; i < breakIndex; i++) {
                Map dimension = dimensions.get(i);
                tableHeader.append("<th rowspan='").append(rowSpan).append("'>").append(StringEscapeUtil.escapeHtml((String) dimension.get("caption"))).append("</th>");
            }

            // In bottom mode, each column level is one header row whose value-and-total group
            // repeats once for every column of the levels above. The measure captions form the
            // last row.
            if (measurePosition.equals("bottom")) {
                int multiple = 1;
                for (int i = 0; i < colStruct.length; i++) {
                    int dimensionIndex = i + breakIndex;
                    Map dimension = dimensions.get(dimensionIndex);
                    int colSpan = colSpans[i][0];

                    StringBuilder totalTHs = new StringBuilder();
                    Boolean hideTotal = (Boolean) dimension.get("hideTotal");
                    if ((hideTotal == null || !hideTotal) && colStruct[i].size() > 1) {
                        String caption = (String) dimension.get("totalCaption");
                        if (caption == null) {
                            caption = "Total";
                        }
                        totalTHs.append("<th class='total' colspan='").append(colSpan).append("'>").append(StringEscapeUtil.escapeHtml(caption)).append("</th>");
                    }

                    StringBuilder tr = new StringBuilder();
                    Boolean totalFirst = (Boolean) dimension.get("totalFirst");
                    if (totalFirst != null && totalFirst) {
                        tr.append(totalTHs);
                    }
                    Boolean canDrillDown = (Boolean) dimension.get("canDrillDown");
                    for (String colName : colStruct[i]) {
                        String caption = StringEscapeUtil.escapeHtml(formatDimension(dimension, colName));
                        if (canDrillDown != null && canDrillDown) {
                            // Drill-down headers carry the dimension index and the raw,
                            // unformatted value as HTML attributes.
                            caption = "<a href='javascript:void(0)' class='olap-drilldown' olap-dm='" + dimensionIndex + "' olap-value='" + StringEscapeUtil.escapeHtml(colName) + "'>" + caption + "</a>";
                        }
                        tr.append("<th colspan='").append(colSpan).append("'>").append(caption).append("</th>");
                    }
                    if (totalFirst == null || !totalFirst) {
                        tr.append(totalTHs);
                    }
                    StringBuilder content = new StringBuilder();
                    for (int k = 0; k < multiple; k++) {
                        content.append(tr);
                    }
                    tableHeader.append(content).append("</tr><tr>");

                    int colCount = colStruct[i].size();
                    if ((hideTotal == null || !hideTotal) && colCount > 1) {
                        colCount++;
                    }
                    // The repeat count grows by the number of values at this level, plus one when
                    // a total group is shown.
                    multiple *= colCount;
                }
                StringBuilder tr = new StringBuilder();
                for (Map measure : measures) {
                    String caption = (String) measure.get("caption");
                    tr.append("<th>").append(StringEscapeUtil.escapeHtml(caption)).append("</th>");
                }
                StringBuilder content = new StringBuilder();
                for (int k = 0; k < multiple; k++) {
                    content.append(tr);
                }
                tableHeader.append(content).append("</tr><tr>");
                // Each header row ends with "</tr><tr>", so removing the last four characters
                // drops the dangling "<tr>".
                tableHeader.delete(tableHeader.length() - 4, tableHeader.length());
                tableHeader.append("</thead>");
            } else {
                for (int i = 0; i < measures.size(); i++) {
                    Map measure = measures.get(i);
                    Number collapse = (Number) measure.get("collapse");
                    if (collapse == null) {
                        collapse = 0;
                    }
                    String caption = StringEscapeUtil.escapeHtml((String) measure.get("caption"));
                    // With a collapsed measure and only one column level, the caption fills both
                    // header rows, because its only remaining column is the total.
                    if (collapse.intValue() > 0 && colStruct.length == 1) {
                        tableHeader.append("<th rowspan='2'>").append(caption).append("</th>");
                    } else {
                        tableHeader.append("<th colspan='").append(measureSpans[i]).append("'>").append(caption).append("</th>");
                    }
                }
                tableHeader.append("</tr><tr>");
                StringBuilder[] trs = new StringBuilder[colStruct.length];
                for (int measureIndex = 0; measureIndex < measures.size(); measureIndex++) {
                    Map measure = measures.get(measureIndex);
                    Number collapse = (Number) measure.get("collapse");
                    if (collapse == null) {
                        collapse = 0;
                    }
                    int multiple = 1;
                    for (int i = 0; i < colStruct.length; i++) {
                        int remain = colStruct.length - i;
                        int dimensionIndex = i + breakIndex;
                        Map dimension = dimensions.get(dimensionIndex);
                        List<String> colNames = colStruct[i];
                        int colSpan = colSpans[measureIndex][i];

                        StringBuilder tr = new StringBuilder();
                        // The level's header cells are rendered unless collapse hides this exact
                        // level. At the level just above a collapsed one, the value headers are
                        // rendered too, but they grow downward to fill the rows left empty by the
                        // collapse.
                        if ((collapse.intValue() > 0 && collapse.intValue() == remain - 1) || !(collapse.intValue() > 0 && collapse.intValue() == remain)) {
                            StringBuilder totalTHs = new StringBuilder();
                            Boolean hideTotal = (Boolean) measure.get("hideTotal");
                            if ((hideTotal == null || !hideTotal) && colNames.size() > 1) {
                                String caption = (String) dimension.get("totalCaption");
                                if (caption == null) {
                                    caption = "Total";
                                }
                                // A total header spans all remaining header rows, because no
                                // columns are nested under a top-mode total.
                                totalTHs.append("<th class='total' rowspan='").append(colStruct.length - i).append("'>").append(StringEscapeUtil.escapeHtml(caption)).append("</th>");
                            }
                            Boolean totalFirst = (Boolean) dimension.get("totalFirst");
                            if (totalFirst != null && totalFirst) {
                                tr.append(totalTHs);
                            }
                            Boolean canDrillDown = (Boolean) dimension.get("canDrillDown");
                            if (collapse.intValue() > 0 && collapse.intValue() == remain - 1) {
                                for (String colName : colNames) {
                                    String caption = StringEscapeUtil.escapeHtml(formatDimension(dimension, colName));
                                    if (canDrillDown != null && canDrillDown) {
                                        caption = "<a href='javascript:void(0)' class='olap-drilldown' olap-dm='" + dimensionIndex + "' olap-value='" + StringEscapeUtil.escapeHtml(colName) + "'>" + caption + "</a>";
                                    }
                                    tr.append("<th rowspan='").append(collapse.intValue() + 1).append("'>").append(caption).append("</th>");
                                }
                            } else {
                                for (String colName : colNames) {
                                    String caption = StringEscapeUtil.escapeHtml(formatDimension(dimension, colName));
                                    if (canDrillDown != null && canDrillDown) {
                                        caption = "<a href='javascript:void(0)' class='olap-drilldown' olap-dm='" + dimensionIndex + "' olap-value='" + StringEscapeUtil.escapeHtml(colName) + "'>" + caption + "</a>";
                                    }
                                    tr.append("<th colspan='").append(colSpan).append("'>").append(caption).append("</th>");
                                }
                            }
                            if (totalFirst == null || !totalFirst) {
                                tr.append(totalTHs);
                            }
                        }
                        if (trs[i] == null) {
                            trs[i] = new StringBuilder();
                        }
                        for (int k = 0; k < multiple; k++) {
                            trs[i].append(tr);
                        }
                        // Repeats multiply only by the value count: totals span downward and add
                        // no repeated groups below them.
                        multiple *= colNames.size();
                    }
                }
                for (StringBuilder tr : trs) {
                    tableHeader.append(tr).append("</tr><tr>");
                }
                tableHeader.delete(tableHeader.length() - 4, tableHeader.length());
                tableHeader.append("</thead>");
            }
        }

        // "${TC}" marks total columns in path keys and "|" joins path parts. The row walk and the
        // column maps must use the same strings.
        final String totalColName = "${TC}";
        final String colSeparator = "|";
        final Map<String, Integer> indexByPath = new HashMap<>();
        final Map<Integer, Boolean> totalByIndex = new HashMap<>();
        final List<Map> measureByIndex = new LinkedList<>();

        if (measurePosition.equals("bottom")) {
            LinkedList<String> path = new LinkedList<>();

            fillBottomColsPath(dimensions, measures, colSeparator, totalColName, indexByPath, totalByIndex, measureByIndex, colStruct, 0, path, false);
        } else {
            int i = 0;
            for (Map measure : measures) {
                LinkedList<String> path = new LinkedList<>();
                path.add(String.valueOf(i));
                fillTopColsPath(measure, colSeparator, totalColName, indexByPath, totalByIndex, measureByIndex, colStruct, 0, path);
                i++;
            }
        }

        // Spans must be known before the body walk, because each header cell writes its rowspan
        // when it is first reached.
        fillRowSpan(dimensions, data, breakIndex, 0);

        StringBuilder tableBody = new StringBuilder();
        // Holder objects let the anonymous callback update the row counter and the row being
        // built.
        final IntegerHolder rowIndex = new IntegerHolder(0);
        final StringBuilder tr = new StringBuilder();
        // The walk stops at depth breakIndex. Each node there produces one row, and its ancestors'
        // header cells are emitted only in the first row they span.
        recursiveData(data, breakIndex - 1, new RecursiveDataCallBack() {
            @Override
            public boolean callback(OlapNode result, LinkedList<String> path) {
                int level = path.size() - 1;
                if (level < 0) {
                    return true;
                }

                Map dimension = dimensions.get(level);

                String caption;

                String columnName = path.get(level);
                boolean isTotalRow = columnName.equals("${TR}");

                // Total rows with an empty caption are pruned along with their subtree, matching
                // the span count in fillRowSpan.
                if (isTotalRow) {
                    caption = (String) dimension.get("totalCaption");
                    if (caption == null || caption.isEmpty()) {
                        return false;
                    }
                } else {
                    caption = formatDimension(dimension, columnName);
                }

                caption = StringEscapeUtil.escapeHtml(caption);

                Boolean canDrillDown = (Boolean) dimension.get("canDrillDown");
                if (!isTotalRow && canDrillDown != null && canDrillDown) {
                    caption = "<a href='javascript:void(0)' class='olap-drilldown' olap-dm='" + level + "' olap-value='" + StringEscapeUtil.escapeHtml(columnName) + "'>" + caption + "</a>";
                }

                // The index number is written only at the start of a fresh row, when the buffer is
                // empty.
                if (tr.length() <= 0) {
                    if (showIndexColumn) {
                        tr.append("<th style='text-align:center;'>").append(rowIndex.value + 1).append("</th>");
                    }
                }

                tr.append("<th align='left' valign='top' ").append(isTotalRow ? "class='total' " : "").append("rowspan='").append(result.span == null ? 1 : result.span).append("'>").append(caption).append("</th>");
                // Reaching the last row dimension completes a row: its measure cells are filled
                // through the column map, and the buffer is cleared for the next row.
                if (level == breakIndex - 1) {
                    Object[] valueRow = new Object[measureByIndex.size()];
                    fillRowData(result, measures, colSeparator, totalColName, indexByPath, valueRow);
                    for (int i = 0; i < valueRow.length; i++) {
                        if (valueRow[i] == null) {
                            caption = "";
                        } else {
                            caption = formatMeasure(measureByIndex.get(i), valueRow[i]);
                        }
                        // A cell is styled as a total when its column is a total column or the
                        // whole row is a total row.
                        if ((totalByIndex.get(i) != null && totalByIndex.get(i)) || isTotalRow) {
                            tr.append("<td align='right' class='total'>").append(caption).append("</td>");
                        } else {
                            tr.append("<td align='right'>").append(caption).append("</td>");
                        }
                    }
                    tableBody.append(tr).append("</tr><tr>");
                    rowIndex.value += 1;
                    tr.delete(0, tr.length());
                }

                return true;
            }
        }, new LinkedList<String>());

        // Drops the trailing "<tr>" left after the last body row. An empty body leaves just the
        // opening "<tr>" from the wrapper.
        if (tableBody.length() > 0) {
            tableBody.delete(tableBody.length() - 4, tableBody.length());
        }

        String extra = StringUtil.nvlEx(reportData.get("tableExtra"), "");

        // tableExtra is inserted verbatim inside the table tag, after the class attribute.
        out.write("<div class='olap_table_container'><table class='data_table'" + extra + ">" + tableHeader.toString() + "<tbody><tr>" + tableBody.toString() + "</tbody></table></div>");
    }


}

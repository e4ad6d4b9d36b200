/*
 * Turns configuration nodes into SQL and runs it on the action's connection. It builds filtered,
 * permission-checked and ordered SELECTs; inserts, updates, deletes and fetches rows with optional
 * change logging; carries those operations down into nested detail tables; validates values; and
 * interprets a list of process steps. A request map is passed through most calls. Parameter values
 * are read from it, and generated keys, fetched columns and the current detail row ($detailRow$)
 * are written back into it. Numeric parameter names in condition, insert and update clauses stand
 * for positions in a detail row, and fillIndexedValue or applyIndexedArgs resolves them per row. A
 * failed statement has its SQL text logged before the exception is rethrown.
 */
package com.tellelor.wak.mgr;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.sql.Database;
import com.tellelor.sql.SqlClause;
import com.tellelor.util.CollectionUtil;
import com.tellelor.util.DateUtil;
import com.tellelor.util.Global;
import com.tellelor.util.IntegerHolder;
import com.tellelor.util.Log;
import com.tellelor.util.NumberUtil;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.util.StringHolder;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.Action;
import com.tellelor.wak.WakInstaller;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Every member is static and the class holds no per-call state, so the Action, the request map and
 * the config node are passed into each call.
 */
public class DBHelper {

    /**
     * Writes the SQL text of a failed statement, plus batch progress, before an SQLException is
     * rethrown, so the failing statement can be read in the log.
     */
    private static final java.util.logging.Logger debugger = Log.getLogger();

    /**
     * Action-type codes handed down processDetailDataList and processDetailData to pick insert,
     * merge or delete handling of detail rows. They are only compared with each other, so only
     * their distinctness matters.
     */
    private static final int ACTION_INSERT = 1;
    private static final int ACTION_UPDATE = 2;
    private static final int ACTION_DELETE = 3;

    /**
     * Includes every configured field and takes condition values from the action's own parameters.
     */
    public static SqlClause buildQueryStatement(Action action, DictionaryNode config) throws Exception {
        return buildQueryStatement(action, config, null);
    }

    /**
     * A null config returns null instead of throwing. Otherwise the condition values come from
     * action.getParameters().
     */
    public static SqlClause buildQueryStatement(Action action, DictionaryNode config, List<String> inclusionFields) throws Exception {
        if (config == null) {
            return null;
        }

        return buildQueryStatement(action, config, inclusionFields, action.getParameters());
    }

    /**
     * The config node's own value is used as the SELECT text when set; if it is empty, the text is
     * assembled from the field list and TableName. Condition predicates, DataPermission filters,
     * Pre/PostStatement and an ORDER BY are then added around it. If no SELECT text can be
     * produced, for example because TableName is missing or every field was excluded, an exception
     * is thrown.
     */
    protected static SqlClause buildQueryStatement(Action action, DictionaryNode config, List<String> inclusionFields, Map parameters) throws Exception {


        String selectStatement = action.getString(config);
        if (selectStatement == null || selectStatement.isEmpty()) {
            // Each field node's value is its SQL expression. inclusionFields filters by node name,
            // so a null list keeps every field and an empty list keeps none.
            List<DictionaryNode> fieldList = action.buildFieldList(config);
            if (fieldList != null) {
                List<String> sqlFieldList = new LinkedList<>();
                for (DictionaryNode fieldNode : fieldList) {
                    if (inclusionFields != null) {
                        if (!inclusionFields.contains(fieldNode.getNodeName())) {
                            continue;
                        }
                    }
                    sqlFieldList.add(action.getString(fieldNode));
                }

                // Grouping names field nodes, and each one appends an extra grouping column after
                // the plain fields. A GroupingStatement on the field replaces the whole item.
                // Otherwise GroupingExpression, or failing that the field's own expression, is
                // wrapped. E.g. grouping region with value r.region and neither child adds
                // GROUPING (r.region).
                List<String> groups = StringUtil.toStringVector(action.getString(config, "Grouping")); 
                if(groups != null && groups.size() > 0) {
                    for(String group : groups) {
                        DictionaryNode groupNode = DictionaryHelper.getChildByName(fieldList, group, true);
                        String groupingStatement = action.getString(groupNode,  "GroupingStatement");
                        if(groupingStatement != null && ! groupingStatement.isEmpty()) {
                            sqlFieldList.add(groupingStatement);
                        } else {
                            String groupingExpression = action.getString(groupNode,  "GroupingExpression");
                            if(groupingExpression == null || groupingExpression.isEmpty()) {
                                groupingExpression = action.getString(groupNode);
                            }                            
                            sqlFieldList.add("GROUPING (" + groupingExpression + ")"); 
                        }
                    }
                }

                String tableName = action.getString(config, "TableName");
                // The assembled SELECT is used only when at least one column and a TableName
                // exist. Otherwise selectStatement stays empty and the method throws at the end.
                if (sqlFieldList.size() > 0 && tableName != null && !tableName.isEmpty()) {
                    selectStatement = "SELECT " + StringUtil.join(sqlFieldList) + " FROM " + tableName;
                }
            }
        }

        if (selectStatement != null && !selectStatement.isEmpty()) {
            // Condition children become bound predicates, and parameters that are null or blank in
            // the map drop out (both ignore flags true). The node's own value is a fixed predicate
            // joined in front with AND. Without a Condition node, conditionClause stays null.
            DictionaryNode conditionNode = config.getChildIgnoreCase("Condition");
            SqlClause conditionClause = null;
            if (conditionNode != null) {
                conditionClause = createConditionSqlClause(action, conditionNode, parameters, " AND ", true, true, true);
                String fixedCondition = action.getString(conditionNode);
                if (fixedCondition != null && !fixedCondition.isEmpty()) {
                    conditionClause.prepend(fixedCondition, null, " AND ", "");
                }
            }

            // DataPermission.<data type> = <column>: only the rows whose column holds values the
            // user may read (child Right, R by default)
            DictionaryNode permissionNode = config.getChildIgnoreCase("DataPermission");
            if (permissionNode != null) {
                // A userId in the session is parsed as an integer, and -1 is passed when it is
                // absent. A non-numeric userId makes Integer.parseInt throw NumberFormatException.
                String userId = (String) action.getRequest().getSession().getAttribute("userId");
                List<Integer> groups = (List<Integer>) action.getRequest().getSession().getAttribute("associatedGroups");
                // Each data-type child adds one predicate. Its value replaces $ColumnName$ in the
                // SQL returned by AdmHelper. Each pass wraps the previous clause in a new
                // SqlClause and appends with AND, so the earlier conditions and permissions are
                // kept.
                for (DictionaryNode dataTypeNode : permissionNode.getChildList()) {
                    String permission = AdmHelper.getInstance().getDataPermissionSql(userId == null ? -1 : Integer.parseInt(userId), groups,
                            dataTypeNode.getNodeName(), StringUtil.nvlEx(action.getString(dataTypeNode, "Right"), "R"));
                    conditionClause = new SqlClause(conditionClause).append(StringUtil.replaceAll(permission, "$ColumnName$", action.getString(dataTypeNode)), null, " AND ", "");
                }
            }

            // The request parameter wins over DefaultOrderField. The field and the type are stored
            // back as request attributes so later rendering can show the current sort.
            String orderField = action.getRequest().getParameter("orderField");
            if (orderField == null || orderField.isEmpty()) {
                orderField = action.getString(config, "DefaultOrderField");
            }

            String orderType = action.getRequest().getParameter("orderType");
            if (orderType == null || orderType.isEmpty()) {
                orderType = action.getString(config, "DefaultOrderType");
            }
            // Only desc, in any case, gives DESC. A null or any other value, asc included, gives
            // ASC.
            if (orderType != null && orderType.equalsIgnoreCase("desc")) {
                orderType = "DESC";
            } else {
                orderType = "ASC";
            }

            action.getRequest().setAttribute("orderField", orderField);
            action.getRequest().setAttribute("orderType", orderType);

            // Pieces are placed as PreStatement, SELECT, WHERE conditions, PostStatement, then
            // ORDER BY. This puts a PostStatement such as a GROUP BY before the sort.
            SqlClause clause = new SqlClause(selectStatement).append(conditionClause, " WHERE ", "");

            String preSQL = action.getString(config, "PreStatement");
            if (preSQL != null && !preSQL.isEmpty()) {
                clause.prepend(preSQL, null, " ", "");
            }

            String postSQL = action.getString(config, "PostStatement");
            if (postSQL != null && !postSQL.isEmpty()) {
                clause.append(postSQL, null, " ", "");
            }

            if (orderField != null && !orderField.isEmpty()) {
                // orderField is a field node name, not SQL. It is looked up under FieldList, and
                // unknown names add no sort. E.g. orderField=name with FieldList.name=c.full_name
                // and orderType desc appends ORDER BY c.full_name DESC.
                String field = action.getString(config, "FieldList." + orderField);
                if (field != null && !field.isEmpty()) {
                    clause.append(field + " " + orderType, null, " ORDER BY ", "");
                }
            }

            return clause;

        } else {
            // Reached when neither the config value nor the field list yields a SELECT.
            throw new Exception("Value for '" + config.getPath() + "' is empty, can not query data, at " + config.getTrace());
        }
    }

    /**
     * Each child of the unique node is one key. Its condition keeps every parameter even when null
     * or blank (both ignore flags false), and the key's child values are joined to name the
     * columns in the error. A null pkClause is used on insert; a clause is used on update.
     */
    public static void checkUniqueKey(Action action, String tableName, DictionaryNode ukNode, SqlClause pkClause) throws Exception {
        for (DictionaryNode node : ukNode.getChildList()) {
            SqlClause ukClause = createConditionSqlClause(action, node, action.getParameters(), " AND ", false, false, true);
            checkUniqueKey(action, node, tableName, ukClause, pkClause, StringUtil.join(action.getChildValueList(node)));
        }
    }

    /**
     * Runs SELECT 1 FROM table WHERE key AND NOT (pk), so on update the row being changed does not
     * count as its own duplicate. Any row found raises FTL-00011 with the column list and the
     * bound key values.
     */
    public static void checkUniqueKey(Action action, DictionaryNode ukNode, String tableName, SqlClause ukClause, SqlClause pkClause, String clientFieldList) throws Exception {
        SqlClause clause = new SqlClause(ukClause);
        clause.append(pkClause, " AND NOT (", ")");
        clause.prepend("SELECT 1 FROM " + tableName, null, " WHERE ", "");

        try (PreparedStatement stmt = clause.createPreparedStatement(action.getConnection())) {
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // The bound argument values of the key are shown in the message, or an empty
                    // string when there is no key clause.
                    String uk = (ukClause == null ? "" : StringUtil.join(ukClause.getArgs()));
                    throw ValidationHelper.getValidationException("FTL-00011", new String[]{clientFieldList, uk}, action.getString(ukNode));
                }
            }
        } catch (SQLException e) {
            debugger.info(clause.toString());
            throw e;
        }
    }

    /**
     * Each Reference child under the detail node is resolved into a list of rows and stored in
     * mapOutput under the node's value, or under its name when the value is empty. Lookups use a
     * merged copy of request and mapOutput, with mapOutput winning on equal keys. The result lists
     * stored in mapOutput are not added to that copy.
     */
    public static void fetchDetailData(Action action, DictionaryNode detailDataNode, Map<String, Object> request, Map<String, Object> mapOutput) throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.putAll(request);
        map.putAll(mapOutput);

        for (DictionaryNode referenceNode : detailDataNode.getChildList()) {
            // A Nolog child, in any case, is a flag rather than a reference, so it is skipped.
            if (referenceNode.getNodeName().equalsIgnoreCase("Nolog")) {
                continue;
            }
            String name = action.getString(referenceNode);
            if (name == null || name.isEmpty()) {
                name = referenceNode.getNodeName();
            }
            mapOutput.put(name, fetchDetailData(action, referenceNode, map));
        }
    }

    /**
     * Builds SELECT Column-values FROM TableName, or FROM the node name when TableName is empty.
     * The ForeignKey conditions take their parameters from request and skip null or blank ones.
     * Pre/PostStatement wrap the query, and the rows are returned as produced by
     * Database.convertToVector.
     */
    public static List fetchDetailData(Action action, DictionaryNode referenceNode, Map<String, Object> request) throws Exception {
        DictionaryNode fkNode = referenceNode.getChildIgnoreCase("ForeignKey");
        DictionaryNode columnNode = referenceNode.getChildIgnoreCase("Column");
        if (columnNode == null) {
            throw new Exception("Node 'Reference." + referenceNode.getNodeName() + ".Column' should be present under node Reference to fetch reference,"
                    + " at " + referenceNode.getTrace());
        }
        SqlClause fkClause = null;
        if (fkNode != null) {
            fkClause = createConditionSqlClause(action, fkNode, request, " AND ", true, true, true);
        }
        SqlClause clause = new SqlClause();
        String tableName = action.getString(referenceNode, "TableName");
        if (tableName == null || tableName.isEmpty()) {
            tableName = referenceNode.getNodeName();
        }
        clause.append("SELECT " + StringUtil.join(action.getChildValueList(columnNode), ",") + " FROM " + tableName, null, "", "")
                .append(fkClause, " WHERE ", "");

        String preSQL = action.getString(referenceNode, "PreStatement");
        if (preSQL != null && !preSQL.isEmpty()) {
            clause.prepend(preSQL, null, " ", "");
        }

        String postSQL = action.getString(referenceNode, "PostStatement");
        if (postSQL != null && !postSQL.isEmpty()) {
            clause.append(postSQL, null, " ", "");
        }

        try (PreparedStatement stmt = clause.createPreparedStatement(action.getConnection())) {
            List result;
            try (ResultSet rs = stmt.executeQuery()) {
                result = Database.convertToVector(rs);
            }

            // For nested DetailData, each row's values are written into request under the Column
            // child names, position by position, so a nested ForeignKey can refer to the parent
            // row. Each nested result list is appended to the row as an extra element. The written
            // values stay in request afterwards, and the last row's values win.
            DictionaryNode detailDataListNode = referenceNode.getChildIgnoreCase("DetailData");
            if (detailDataListNode != null) {
                List<String> columnNames = columnNode.getChildNameList();
                for (List row : (List<List>) result) {
                    for (DictionaryNode detailDataNode : detailDataListNode.getChildList()) {
                        if (detailDataNode.getNodeName().equalsIgnoreCase("Nolog")) {
                            continue;
                        }
                        for (int index = 0; index < columnNames.size(); index++) {
                            request.put(columnNames.get(index), row.get(index));
                        }
                        row.add(fetchDetailData(action, detailDataNode, request));
                    }
                }
            }
            return result;
        } catch (SQLException e) {
            debugger.info(clause.toString());
            throw e;
        }
    }

    /**
     * Runs INSERT INTO table (columns) VALUES (values). When retrieveColumns is given, the driver
     * is asked for those columns as generated keys, and each value is copied into request under
     * every name mapped to it. With a logger and a log id, the primary-key condition is rebuilt
     * from request, which by then holds any generated key, and the insert is logged.
     */
    public static int insertData(Action action, Map<String, Object> request, Logger logger, String tableName, DictionaryNode pkNode, SqlClause columnClause,
            SqlClause valueClause, Map<String, List<String>> retrieveColumns) throws Exception {
        SqlClause clause = new SqlClause("INSERT INTO " + tableName).append(columnClause, " (", ")").append(valueClause, " VALUES (", ")");

        String[] generatedKeys = null;
        // Key names follow the map's iteration order. Callers pass a LinkedHashMap, so result
        // column i matches the i-th entry in the loop below.
        if (retrieveColumns != null && retrieveColumns.size() > 0) {
            generatedKeys = new String[retrieveColumns.size()];
            int index = 0;
            for (String generatedKey : retrieveColumns.keySet()) {
                generatedKeys[index++] = generatedKey;
            }
        }

        try (PreparedStatement stmt = clause.createPreparedStatement(action.getConnection(), generatedKeys)) {
            int updatedCount = stmt.executeUpdate();

            if (retrieveColumns != null && retrieveColumns.size() > 0) {
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    // Only the first generated-key row is read. Date, time and timestamp keys are
                    // formatted as dd/MM/yyyy HH:mm:ss; other types are read as strings.
                    if (rs.next()) {
                        int index = 0;
                        for (Entry<String, List<String>> entry : retrieveColumns.entrySet()) {
                            ++index;
                            String value;
                            int type = rs.getMetaData().getColumnType(index);
                            if (type == Types.TIMESTAMP || type == Types.TIME || type == Types.DATE) {
                                value = StringUtil.format(rs.getTimestamp(index), "dd/MM/yyyy HH:mm:ss");
                            } else {
                                value = rs.getString(index);
                            }

                            for (String column : entry.getValue()) {
                                request.put(column, value);
                            }
                        }
                    }
                }
            }

            if (logger != null && action.getLogId() != null) {
                if (pkNode == null) {
                    // These checks run after executeUpdate, so a missing PrimaryKey node or key
                    // value throws with the row already inserted on the connection.
                    throw new Exception("Node 'PrimaryKey' is not present, can not do insert");
                }
                // Key parameters that are absent or blank in request drop out. An empty clause
                // means no key value is known to log.
                SqlClause pkClause = createConditionSqlClause(action, pkNode, request, " AND ", true, true, false);
                if (pkClause.isEmpty()) {
                    throw new Exception("Parameter value for 'PrimaryKey' is not present, can not do insert, at " + pkNode.getTrace());
                }
                logger.logAfterInsert(tableName, action.getLogId(), pkClause);
            }

            return updatedCount;
        } catch (SQLException e) {
            debugger.info(clause.toString());
            throw e;
        }
    }

    /**
     * Calls logBeforeUpdate with the rows matched by pkClause before the UPDATE runs, then passes
     * its returned ids to logAfterUpdate afterwards. Both calls are skipped when logger or the log
     * id is null. columnClause supplies the SET part and pkClause the WHERE part.
     */
    public static int updateData(Action action, Map<String, Object> request, Logger logger, String tableName, SqlClause pkClause, SqlClause columnClause)
            throws Exception {
        List<String> changeIdList = null;
        if (logger != null && action.getLogId() != null) {
            changeIdList = logger.logBeforeUpdate(action.getLogId(), tableName, pkClause);
        }

        SqlClause clause = new SqlClause("UPDATE " + tableName).append(columnClause, " SET ", "").append(pkClause, " WHERE ", "");

        int updatedCount;
        try (PreparedStatement stmt = clause.createPreparedStatement(action.getConnection())) {
            updatedCount = stmt.executeUpdate();
        } catch (SQLException e) {
            debugger.info(clause.toString());
            throw e;
        }

        if (logger != null && action.getLogId() != null) {
            logger.logAfterUpdate(changeIdList, null);
        }

        return updatedCount;
    }

    /**
     * The rows are logged before the DELETE runs, because afterwards they no longer exist. A null
     * or empty condition adds no WHERE, so the DELETE then covers the whole table.
     */
    public static int deleteData(Action action, Logger logger, String tableName, SqlClause conditionClause) throws Exception {
        if (logger != null && action.getLogId() != null) {
            logger.logBeforeDelete(tableName, action.getLogId(), conditionClause);
        }

        SqlClause clause = new SqlClause("DELETE FROM " + tableName);

        if (conditionClause != null && !conditionClause.isEmpty()) {
            clause.append(conditionClause, " WHERE ", "");
        }

        try (PreparedStatement stmt = clause.createPreparedStatement(action.getConnection())) {
            return stmt.executeUpdate();
        } catch (SQLException e) {
            debugger.info(clause.toString());
            throw e;
        }
    }

    /**
     * Selects the Column values, filtered by the key condition when one is given, and copies the
     * single row into output under the Column child names by position. Zero rows and more than one
     * row both throw SQLException, which the catch logs with the SQL like a driver error.
     */
    public static void fetchData(Action action, String tableName, SqlClause pkClause, DictionaryNode columnNode, Map<String, Object> output) throws Exception {
        String columnNames = StringUtil.join(action.getChildValueList(columnNode), ",");
        SqlClause clause = new SqlClause("SELECT " + columnNames + " FROM " + tableName);
        if (pkClause != null && !pkClause.isEmpty()) {
            clause.append(pkClause, " WHERE ", "");
        }
        try (PreparedStatement stmt = clause.createPreparedStatement(action.getConnection())) {
            List<List<String>> data;
            try (ResultSet rs = stmt.executeQuery()) {
                data = Database.convertToVector(rs, 2);
            }

            if (data.size() > 0) {
                if (data.size() > 1) {
                    throw new SQLException("More than one row data found, can not fetch, at " + columnNode.getTrace());
                }
                List<String> row = data.get(0);
                List<String> argNames = columnNode.getChildNameList();
                for (int index = 0; index < argNames.size(); index++) {
                    output.put(argNames.get(index), row.get(index));
                }
            } else {
                throw new SQLException("No data found for fetch, at " + columnNode.getTrace());
            }
        } catch (SQLException e) {
            debugger.info(clause.toString());
            throw e;
        }
    }

    /**
     * Each child is an SQL check run through ValidationHelper.validateSql. The first failing check
     * raises FTL-00004 named after the child, with request passed along for the message.
     */
    public static void validateSQLList(Action action, DictionaryNode validationListNode, Map<String, Object> request) throws Exception {
        for (DictionaryNode validationNode : validationListNode.getChildList()) {
            String sql = action.getString(validationNode);
            if (!ValidationHelper.validateSql(action.getConnection(), sql)) {
                throw ValidationHelper.getValidationException(action, "FTL-00004", validationNode.getNodeName(), validationNode, request);
            }
        }
    }

    /**
     * Each child names a request value to validate. A name absent from request reaches
     * validateData as null, which counts as empty.
     */
    public static void validateParameterList(Action action, DictionaryNode validationListNode, Map<String, Object> request) throws Exception {
        for (DictionaryNode validationNode : validationListNode.getChildList()) {
            Object obj = request.get(validationNode.getNodeName());
            validateData(action, validationNode, request, obj);
        }
    }

    /**
     * Reads the stored row selected by pkClause and checks each column against its rules. The
     * child names are the selected column names, so result index i belongs to child i. Exactly one
     * row is required. Both failures are plain Exceptions, so the catch below does not log them
     * with the SQL.
     */
    public static void validateCurrentDataList(Action action, DictionaryNode validationListNode, Map<String, Object> request,
            String tableName, SqlClause pkClause) throws Exception {
        String columnNames = StringUtil.join(validationListNode.getChildNameList(), ",");
        SqlClause clause = new SqlClause("SELECT " + columnNames + " FROM " + tableName).append(pkClause, " WHERE ", "");

        try (PreparedStatement stmt = clause.createPreparedStatement(action.getConnection())) {
            List<List<String>> data;
            try (ResultSet rs = stmt.executeQuery()) {
                data = Database.convertToVector(rs, 2);
            }

            if (data.size() > 0) {
                if (data.size() > 1) {
                    throw new Exception("Expect one row for validating, get too many row, at " + validationListNode.getTrace());
                }
                List<String> row = data.get(0);
                List<DictionaryNode> validationList = validationListNode.getChildList();
                for (int index = 0; index < validationList.size(); index++) {
                    DictionaryNode validationNode = validationList.get(index);
                    validateData(action, validationNode, request, row.get(index));
                }
            } else {
                throw new Exception("Current data not available for validating, at " + validationListNode.getTrace());
            }

        } catch (SQLException e) {
            debugger.info(clause.toString());
            throw e;
        }

    }

    /**
     * Null, an empty List and the empty string count as empty. An empty value fails only a true
     * Mandatory child (FTL-00002) and otherwise skips every rule except HardEquals. RegEx must
     * match the whole text, SQL runs with $VALUE$ replaced by the escaped value, DateFormat and
     * NumberFormat must parse, and the comparison rules test against a literal, a number, sysdate
     * or another request field. Unknown rule names are ignored.
     */
    public static void validateData(Action action, DictionaryNode validationNode, Map<String, Object> request, Object objValue) throws Exception {
        String name = validationNode.getNodeName();
        boolean isNull = false;
        if (objValue == null || (objValue instanceof List && ((List) objValue).isEmpty()) || objValue.equals("")) {
            isNull = true;
            DictionaryNode mandatoryNode = validationNode.getChildIgnoreCase("Mandatory");
            if (DictionaryHelper.booleanValue(action, mandatoryNode, false)) {
                throw ValidationHelper.getValidationException(action, "FTL-00002", name, mandatoryNode);
            }
        }

        for (DictionaryNode validationNodeDetail : validationNode.getChildList()) {
            String type = validationNodeDetail.getNodeName();

            // HardEquals still runs on an empty value, compared as an empty string, so it can
            // reject a missing value. Mandatory was already handled above.
            if ((!isNull || type.equalsIgnoreCase("HardEquals")) && !type.equalsIgnoreCase("Mandatory")) {
                if (type.equalsIgnoreCase("RegEx")) {
                    if (!Pattern.matches(action.getString(validationNodeDetail), StringUtil.nvl(objValue, ""))) {
                        throw ValidationHelper.getValidationException(action, "FTL-00004", name, validationNodeDetail);
                    }
                } else if (type.equalsIgnoreCase("SQL")) {
                    String sql = action.getString(validationNodeDetail);
                    sql = StringUtil.replaceAllIgnoreCase(sql, "$VALUE$", StringEscapeUtil.escapeSql(StringUtil.nvl(objValue, "")));
                    if (!ValidationHelper.validateSql(action.getConnection(), sql)) {
                        throw ValidationHelper.getValidationException(action, "FTL-00004", name, validationNodeDetail, request);
                    }
                } else if (type.equalsIgnoreCase("DateFormat")) {
                    String format = action.getString(validationNodeDetail);
                    // An empty value falls back to Global.DATE_FORMAT. Non-lenient parsing makes
                    // out-of-range fields such as month 13 fail instead of rolling over.
                    // DateFormat.parse(String) only needs the start of the text to form a date.
                    if (format.isEmpty()) {
                        format = Global.DATE_FORMAT;
                    }
                    try {
                        SimpleDateFormat fmt = new SimpleDateFormat(format);
                        fmt.setLenient(false);
                        fmt.parse(StringUtil.nvl(objValue, ""));
                    } catch (ParseException e) {
                        throw ValidationHelper.getValidationException(action, "FTL-00004", name, validationNodeDetail);
                    }
                } else if (type.equalsIgnoreCase("NumberFormat")) {
                    String format = action.getString(validationNodeDetail);
                    DecimalFormat fmt;
                    // An empty value falls back to the shared Global.NUMBER_FORMAT.
                    // DecimalFormat.parse(String) only needs a leading number, so 12abc passes
                    // while abc fails.
                    if (format.isEmpty()) {
                        fmt = Global.NUMBER_FORMAT;
                    } else {
                        fmt = new DecimalFormat(format);
                    }

                    try {
                        fmt.parse(StringUtil.nvl(objValue, ""));
                    } catch (Exception e) {
                        throw ValidationHelper.getValidationException(action, "FTL-00004", name, validationNodeDetail);
                    }
                } else if (type.equalsIgnoreCase("GreaterOrEquals")
                        || type.equalsIgnoreCase("GreaterThan")
                        || type.equalsIgnoreCase("SmallerOrEquals")
                        || type.equalsIgnoreCase("SmallerThan")
                        || type.equalsIgnoreCase("Equals")
                        || type.equalsIgnoreCase("HardEquals")
                        || type.equalsIgnoreCase("NotEquals")) {
                    // A quoted value is a literal, so 'abc' becomes abc; a length above one keeps
                    // a lone quote from being stripped. A number or sysdate is kept as written.
                    // Any other text names a request field, and its value is used, or empty when
                    // the field is absent. An empty compare value skips the rule.
                    String compareValue = action.getString(validationNodeDetail);
                    if (compareValue.startsWith("'") && compareValue.endsWith("'") && compareValue.length() > 1) {
                        compareValue = compareValue.substring(1, compareValue.length() - 1);
                    } else if (!NumberUtil.isNumber(compareValue) && !compareValue.equalsIgnoreCase("sysdate")) {
                        compareValue = StringUtil.nvl(request.get(compareValue), "");
                    }

                    if (!compareValue.isEmpty()) {
                        // The kind of comparison is chosen by sibling rules of the same validation
                        // node. A DateFormat sibling makes it a date comparison; otherwise a
                        // NumberFormat sibling makes it numeric; otherwise it is a plain string
                        // comparison.
                        String format = action.getString(validationNode, "DateFormat");
                        if (!format.isEmpty()) {
                            // sysdate becomes the current time written in the same format, so the
                            // comparison uses the format's precision, e.g. whole days for a
                            // pattern without a time part.
                            if (compareValue.equalsIgnoreCase("sysdate")) {
                                compareValue = StringUtil.format(new Date(), format);
                            }
                            if (DateUtil.isDate(compareValue, format)) {
                                boolean allowed;
                                // result is the sign of value compared with compareValue, and each
                                // rule accepts the sign it names, e.g. SmallerThan needs result <
                                // 0. Equals and HardEquals accept the same case and differ only in
                                // whether they run on empty values.
                                int result = DateUtil.toDate(StringUtil.nvl(objValue, ""), format).compareTo(DateUtil.toDate(compareValue, format));
                                allowed = (result >= 0 && type.equalsIgnoreCase("GreaterOrEquals"))
                                        || (result > 0 && type.equalsIgnoreCase("GreaterThan"))
                                        || (result <= 0 && type.equalsIgnoreCase("SmallerOrEquals"))
                                        || (result < 0 && type.equalsIgnoreCase("SmallerThan"))
                                        || (result == 0 && type.equalsIgnoreCase("Equals"))
                                        || (result == 0 && type.equalsIgnoreCase("HardEquals"))
                                        || (result != 0 && type.equalsIgnoreCase("NotEquals"));

                                if (!allowed) {
                                    throw ValidationHelper.getValidationException(action, "FTL-00023", new String[]{name, type, compareValue}, validationNodeDetail);
                                }
                            } else {
                                // A compare value that does not fit the date format raises a plain
                                // Exception, not validation error FTL-00023.
                                throw new Exception("Compare value (" + compareValue + ") must be a date value, at " + validationNodeDetail.getTrace());
                            }
                        } else {
                            format = action.getString(validationNode, "NumberFormat");
                            if (!format.isEmpty()) {
                                if (NumberUtil.isNumber(compareValue, format)) {
                                    boolean allowed;
                                    // Both sides are parsed with the NumberFormat pattern and
                                    // compared as doubles, so 10 and 10.0 are equal. sysdate is
                                    // not a number and fails the check above.
                                    double dbl1 = NumberUtil.toNumber(StringUtil.nvl(objValue, ""), format);
                                    double dbl2 = NumberUtil.toNumber(compareValue, format);
                                    allowed = (dbl1 >= dbl2 && type.equalsIgnoreCase("GreaterOrEquals"))
                                            || (dbl1 > dbl2 && type.equalsIgnoreCase("GreaterThan"))
                                            || (dbl1 <= dbl2 && type.equalsIgnoreCase("SmallerOrEquals"))
                                            || (dbl1 < dbl2 && type.equalsIgnoreCase("SmallerThan"))
                                            || (dbl1 == dbl2 && type.equalsIgnoreCase("Equals"))
                                            || (dbl1 == dbl2 && type.equalsIgnoreCase("HardEquals"))
                                            || (dbl1 != dbl2 && type.equalsIgnoreCase("NotEquals"));

                                    if (!allowed) {
                                        throw ValidationHelper.getValidationException(action, "FTL-00023", new String[]{name, type, compareValue}, validationNodeDetail);
                                    }
                                } else {
                                    throw new Exception("Compare value (" + compareValue + ") must be a number value, at " + validationNodeDetail.getTrace());
                                }
                            } else {
                                boolean allow;
                                // String.compareTo compares char codes, so 9 ranks above 10 and a
                                // ranks above B. A DateFormat or NumberFormat sibling is needed
                                // for date or numeric ordering.
                                int result = StringUtil.nvl(objValue, "").compareTo(compareValue);
                                allow = (result >= 0 && type.equalsIgnoreCase("GreaterOrEquals"))
                                        || (result > 0 && type.equalsIgnoreCase("GreaterThan"))
                                        || (result <= 0 && type.equalsIgnoreCase("SmallerOrEquals"))
                                        || (result < 0 && type.equalsIgnoreCase("SmallerThan"))
                                        || (result == 0 && type.equalsIgnoreCase("Equals"))
                                        || (result == 0 && type.equalsIgnoreCase("HardEquals"))
                                        || (result != 0 && type.equalsIgnoreCase("NotEquals"));
                                if (!allow) {
                                    throw ValidationHelper.getValidationException(action, "FTL-00023", new String[]{name, type, compareValue}, validationNodeDetail);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call creates a new JavaScript engine, found by the js extension, and binds the action,
     * its logger and log id, the request map, the config, the source node and the connection.
     * Callers then put action again with the operation name, which replaces the Action binding,
     * and put data with the current row.
     */
    protected static ScriptEngine createProcessInterpreter(Action action, Map<String, Object> request, DictionaryNode source) throws Exception {
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine interpreter = manager.getEngineByExtension("js");
        interpreter.put("action", action);
        interpreter.put("logger", action.getLogger());
        interpreter.put("logId", action.getLogId());
        interpreter.put("request", request);
        interpreter.put("config", action.getConfig());
        interpreter.put("source", source);
        interpreter.put("cn", action.getConnection());
        return interpreter;
    }

    /**
     * With a Column node, one row is loaded from TableName into request. The PrimaryKey conditions
     * read from request, and a PrimaryKey whose values are all missing throws instead of fetching
     * without a WHERE. Without a PrimaryKey node the whole table is queried, and fetchData then
     * needs it to hold exactly one row. DetailData uses request as both input and output.
     */
    public static void fetch(Action action, Map<String, Object> request, DictionaryNode fetchNode) throws Exception {
        DictionaryNode columnNode = fetchNode.getChildIgnoreCase("Column");
        if (columnNode != null) {
            DictionaryNode pkNode = fetchNode.getChildIgnoreCase("PrimaryKey");
            String tableName = action.getString(fetchNode, "TableName");
            if (tableName == null || tableName.isEmpty()) {
                throw new Exception("Node '" + "Fetch." + fetchNode.getNodeName() + ".TableName" + "'"
                        + " not specified in configuration file, can not do fetch, at " + fetchNode.getTrace());
            }

            SqlClause pkClause = (pkNode == null ? null : createConditionSqlClause(action, pkNode, request, " AND ", true, true, false));
            if (pkNode != null && (pkClause == null || pkClause.isEmpty())) {
                throw new Exception("Parameter value for '" + "Fetch." + fetchNode.getNodeName() + ".PrimaryKey"
                        + "' is not present, can not do fetch, at " + pkNode.getTrace());
            }

            fetchData(action, tableName, pkClause, columnNode, request);
        }

        DictionaryNode detailDataNode = fetchNode.getChildIgnoreCase("DetailData");
        if (detailDataNode != null) {
            fetchDetailData(action, detailDataNode, request, request);
        }
    }

    /**
     * The default creator, created, modifier and modified fields are filled into request first. If
     * Column or PrimaryKey exists, unique keys are checked and one INSERT is run with key columns
     * first, followed by the other columns. DetailData is processed afterwards, so its ForeignKey
     * can read keys the header insert wrote into request. The return value is the header count
     * plus the detail counts.
     */
    public static int insert(Action action, Map<String, Object> request, DictionaryNode insertNode) throws Exception {
        int updatedCount = 0;
        fillDefaultInsertValue(action, request);

        // Logging is on unless NoLog is true. A NoLog under DetailData can switch it off for
        // details only, never back on.
        boolean logging = (!DictionaryHelper.booleanValue(action, insertNode.getChildIgnoreCase("NoLog"), false));
        DictionaryNode columnNode = insertNode.getChildIgnoreCase("Column");
        DictionaryNode pkNode = insertNode.getChildIgnoreCase("PrimaryKey");

        if (columnNode != null || pkNode != null) {
            String tableName = action.getString(insertNode, "TableName");
            if (tableName == null || tableName.isEmpty()) {
                throw new Exception("Node '" + "Insert." + insertNode.getNodeName() + ".TableName" + "'"
                        + " not specified in configuration file, can not do insert, at " + insertNode.getTrace());
            }

            DictionaryNode ukNode = insertNode.getChildIgnoreCase("Validation.Unique");
            if (ukNode != null) {
                checkUniqueKey(action, tableName, ukNode, null);
            }

            SqlClause[] clause;
            // Key definitions whose names also appear under Column are left out of the key part,
            // so no column is listed twice.
            SqlClause[] columnClause = (columnNode == null ? null : createInsertSqlClause(action, columnNode, request, true, null));
            SqlClause[] pkClause = (pkNode == null ? null
                    : createInsertSqlClause(action, pkNode, request, true, (columnNode == null ? null : columnNode.getChildNameList())));
            clause = new SqlClause[]{new SqlClause(), new SqlClause()};

            if (pkClause != null) {
                clause[0].append(pkClause[0], ",", "");
                clause[1].append(pkClause[1], ",", "");
            }

            if (columnClause != null) {
                clause[0].append(columnClause[0], ",", "");
                clause[1].append(columnClause[1], ",", "");
            }

            // Only the column list is checked. Nothing is left to insert when every definition was
            // dropped because its parameter was null.
            if (clause[0].isEmpty()) {
                throw new Exception("Nothing to insert, at " + insertNode.getTrace());
            }

            // Retrieve entries from PrimaryKey come before those from Column, in node order. That
            // order decides which generated-key column maps to which entry.
            Map<String, List<String>> retrieveColumns = new LinkedHashMap<>();
            fillRetrieveColumn(action, pkNode, retrieveColumns);
            fillRetrieveColumn(action, columnNode, retrieveColumns);

            updatedCount += insertData(action, request, (logging ? action.getLogger() : null), tableName, pkNode, clause[0], clause[1], retrieveColumns);
        }

        DictionaryNode detailDataNode = insertNode.getChildIgnoreCase("DetailData");
        if (detailDataNode != null) {
            logging = logging && (!DictionaryHelper.booleanValue(action, detailDataNode.getChildIgnoreCase("NoLog"), false));
            updatedCount += processDetailDataList(action, request, (logging ? action.getLogger() : null), detailDataNode, null, DBHelper.ACTION_INSERT);
        }

        return updatedCount;
    }

    /**
     * Modifier defaults are stamped first. With a PrimaryKey node, a non-empty key from request is
     * required, the CurrentData rules are checked against the stored row, unique keys are checked
     * excluding that row, and the Column values are updated. DetailData is processed even when
     * there is no PrimaryKey node or nothing to update.
     */
    public static int update(Action action, Map<String, Object> request, DictionaryNode updateNode) throws Exception {
        int updatedCount = 0;
        fillDefaultUpdateValue(action, request);
        boolean logging = (!DictionaryHelper.booleanValue(action, updateNode.getChildIgnoreCase("NoLog"), false));

        DictionaryNode pkNode = updateNode.getChildIgnoreCase("PrimaryKey");
        if (pkNode != null) {
            String tableName = action.getString(updateNode, "TableName");
            if (tableName == null || tableName.isEmpty()) {
                throw new Exception("Node '" + "Update." + updateNode.getNodeName() + ".TableName" + "'"
                        + " not specified in configuration file, can not do update, at " + updateNode.getTrace());
            }

            SqlClause pkClause = createConditionSqlClause(action, pkNode, request, " AND ", true, true, false);
            if (pkClause.isEmpty()) {
                throw new Exception("Parameter value for '" + "Update." + updateNode.getNodeName() + ".PrimaryKey"
                        + "' is not present, can not do update, at " + pkNode.getTrace());
            }

            DictionaryNode validationNode = updateNode.getChildIgnoreCase("Validation.CurrentData");
            if (validationNode != null) {
                validateCurrentDataList(action, validationNode, request, tableName, pkClause);
            }

            DictionaryNode ukNode = updateNode.getChildIgnoreCase("Validation.Unique");
            if (ukNode != null) {
                checkUniqueKey(action, tableName, ukNode, pkClause);
            }

            SqlClause columnClause = null;
            DictionaryNode columnNode = updateNode.getChildIgnoreCase("Column");
            if (columnNode != null) {
                // With ignoreNullValue, a column whose parameter is absent from request keeps its
                // stored value, while an empty string still overwrites it.
                columnClause = createUpdateSqlClause(action, columnNode, request, true, null);
            }

            if (columnClause != null && !columnClause.isEmpty()) {
                updatedCount += updateData(action, request, (logging ? action.getLogger() : null), tableName, pkClause, columnClause);
            } else {
                debugger.log(Level.INFO, "Nothing to update, at {0}", updateNode.getTrace());
            }
        }

        DictionaryNode detailDataNode = updateNode.getChildIgnoreCase("DetailData");
        if (detailDataNode != null) {
            logging = logging && (!DictionaryHelper.booleanValue(action, detailDataNode.getChildIgnoreCase("NoLog"), false));
            updatedCount += processDetailDataList(action, request, (logging ? action.getLogger() : null), detailDataNode, null, DBHelper.ACTION_UPDATE);
        }

        return updatedCount;
    }

    /**
     * Requires PrimaryKey, TableName and a non-empty key condition, so this header delete always
     * has a WHERE. CurrentData validation runs before anything is removed. Detail rows are
     * processed before the header DELETE, with their own logging flag.
     */
    public static int delete(Action action, Map<String, Object> request, DictionaryNode deleteNode) throws Exception {
        int updatedCount = 0;

        DictionaryNode pkNode = deleteNode.getChildIgnoreCase("PrimaryKey");
        if (pkNode == null) {
            throw new Exception("Node '" + "Delete." + deleteNode.getNodeName() + ".PrimaryKey" + "'"
                    + " not specified in configuration file, can not do delete, at " + deleteNode.getTrace());
        }

        String tableName = action.getString(deleteNode, "TableName");
        if (tableName == null || tableName.isEmpty()) {
            throw new Exception("Node '" + "Delete." + deleteNode.getNodeName() + ".TableName" + "'"
                    + " not specified in configuration file, can not do delete, at " + deleteNode.getTrace());
        }

        SqlClause conditionClause = createConditionSqlClause(action, pkNode, request, " AND ", true, true, false);
        if (conditionClause.isEmpty()) {
            throw new Exception("Parameter value for '" + "Delete." + deleteNode.getNodeName() + ".PrimaryKey"
                    + "' is not present, can not do delete, at " + pkNode.getTrace());
        }

        DictionaryNode validationNode = deleteNode.getChildIgnoreCase("Validation.CurrentData");
        if (validationNode != null) {
            validateCurrentDataList(action, validationNode, request, tableName, conditionClause);
        }

        boolean logging = (!DictionaryHelper.booleanValue(action, deleteNode.getChildIgnoreCase("NoLog"), false));
        DictionaryNode detailDataNode = deleteNode.getChildIgnoreCase("DetailData");
        if (detailDataNode != null) {
            boolean loggingDetail = logging && (!DictionaryHelper.booleanValue(action, detailDataNode.getChildIgnoreCase("NoLog"), false));
            updatedCount += processDetailDataList(action, request, (loggingDetail ? action.getLogger() : null), detailDataNode, null, DBHelper.ACTION_DELETE);
        }

        updatedCount += deleteData(action, (logging ? action.getLogger() : null), tableName, conditionClause);

        return updatedCount;
    }

    /**
     * Each child except NoLog names the source of its rows. A non-numeric value is a request key.
     * A numeric value indexes into the parent row data, so numeric values only work for nested
     * details; e.g. 2 takes the third element. A non-List source is skipped unless the action is a
     * delete, where an empty row list still runs so stored detail rows are removed.
     */
    public static int processDetailDataList(Action action,
            Map<String, Object> request,
            Logger logger,
            DictionaryNode detailDataListNode,
            List data, int actionType) throws Exception {
        int updatedCount = 0;

        for (DictionaryNode detailDataNode : detailDataListNode.getChildList()) {
            String detailName = detailDataNode.getNodeName();
            if (detailName.equalsIgnoreCase("Nolog")) {
                continue;
            }

            String name = action.getString(detailDataNode);

            Object objData;
            if (!NumberUtil.isNumber(name)) {
                objData = request.get(name);
            } else {
                if (data == null) {
                    throw new Exception("Invalid detail data declaration, at " + detailDataNode.getTrace());
                }
                objData = data.get(Integer.valueOf(name));
            }

            if (actionType == DBHelper.ACTION_DELETE || (objData != null && objData instanceof List)) {
                List<List<Object>> dataToProcess = new ArrayList<>();

                if ((objData != null && objData instanceof List)) {
                    for (Object obj : (List) objData) {
                        dataToProcess.add(parseDetailDataRecord(obj));
                    }
                }

                // A Nolog flag on the detail node turns off logging for that detail only.
                Logger childLogger = (DictionaryHelper.booleanValue(action, detailDataNode.getChildIgnoreCase("Nolog"), false) ? null : logger);
                updatedCount += processDetailData(action, request, childLogger, detailDataNode, dataToProcess, actionType);

                request.remove("$detailName$");
            }
        }
        return updatedCount;
    }

    /**
     * A List element is used as the row itself, so generated keys and nested results written later
     * go into the caller's data. Any other element is cast to String and wrapped as a one-column
     * row, so an element of another type throws ClassCastException.
     */
    private static List parseDetailDataRecord(Object obj) {
        List row;
        if (obj instanceof List) {
            row = (List) obj;
        } else {
            row = new ArrayList<>(1);
            row.add((String) obj);
        }
        return row;
    }

    /**
     * The table name defaults to the node name. Without a PrimaryKey node, rows are deleted and
     * re-inserted as a whole. With one, an insert adds every row, and a delete or an empty row
     * list removes the stored rows matched by ForeignKey and Condition. An update merges: rows
     * with a key value are updated, rows without one are inserted, and stored rows whose keys were
     * not sent are deleted.
     */
    public static int processDetailData(Action action,
            Map<String, Object> request,
            Logger logger,
            DictionaryNode detailDataNode,
            List<List<Object>> dataToProcess,
            int actionType) throws Exception {
        String tableName = action.getString(detailDataNode, "TableName");
        if (tableName == null || tableName.isEmpty()) {
            tableName = detailDataNode.getNodeName();
        }

        SqlClause fkClause;
        SqlClause acClause = null;
        DictionaryNode conditionNode = detailDataNode.getChildIgnoreCase("Condition");
        if (conditionNode != null) { //accept condition, restricts which detail rows are deleted
            acClause = createConditionSqlClause(action, conditionNode, request, " AND ", true, true, true);
            String fixedCondition = action.getString(conditionNode);
            if (fixedCondition != null && !fixedCondition.isEmpty()) {
                acClause.prepend(fixedCondition, null, " AND ", "");
            }
        }

        DictionaryNode fkNode = detailDataNode.getChildIgnoreCase("ForeignKey");
        // With formatted false, a Format on a ForeignKey definition is only the right-hand side: a
        // Format starting with ( gives col in (...), and any other Format gives col=....
        fkClause = (fkNode == null ? null : createConditionSqlClause(action, fkNode, request, " AND ", true, true, false));

        DictionaryNode pkNode = detailDataNode.getChildIgnoreCase("PrimaryKey");
        if (pkNode == null) { //jika tidak ada primary key, maka dapat dianggap data di detail mutlak milik si header
            return processDataWithoutPrimaryKey(action, request, logger, tableName, detailDataNode, acClause, fkNode, fkClause, dataToProcess, actionType);
        } else { //ini sepertinya ada primary key di detail datanya
            // Both ignore flags are false, so every key parameter becomes an argument. Numeric
            // names become IntegerHolder positions within each detail row.
            SqlClause pkClause = createConditionSqlClause(action, pkNode, request, " AND ", false, false, false);
            if (actionType == DBHelper.ACTION_INSERT) {
                return insertDetailData(action, request, logger, tableName, detailDataNode, pkNode, fkNode, fkClause, dataToProcess);
            } else if (actionType == DBHelper.ACTION_DELETE || dataToProcess == null || dataToProcess.isEmpty()) {
                return deleteData(action, logger, tableName, joinConditionSqlClause(new SqlClause[]{acClause, fkClause}, " AND "));
            } else { //property detail record ada pk
                // Collects the positions of the key columns inside a detail row, e.g. a PrimaryKey
                // value of 0 makes column 0 the key.
                List<Integer> pkColumnIndexes = new LinkedList<>();
                for (Object arg : pkClause.getArgs()) {
                    if (arg instanceof IntegerHolder) {
                        pkColumnIndexes.add(((IntegerHolder) arg).value);
                    }
                }

                SqlClause disregardConditionClause = new SqlClause();
                List<List<Object>> dataToInsert = new ArrayList<>();
                List<List<Object>> dataToUpdate = new ArrayList<>();
                for (List<Object> row : dataToProcess) { //aturan dalam data detail, kalau ada nilai pk maka dianggap update, kalau tidak ada, dianggap insert
                    boolean exist = false;
                    // One non-empty key column is enough to treat the row as existing. Key
                    // positions past the row's end are skipped, so a row whose key columns are all
                    // null, empty or missing is treated as new.
                    for (int columnIndex : pkColumnIndexes) {
                        if (columnIndex >= row.size()) {
                            continue;
                        }

                        Object column = row.get(columnIndex);
                        if (column != null && !column.equals("")) {
                            exist = true;
                            break;
                        }
                    }

                    if (exist) { //update
                        List<Object> args = fillIndexedValue(pkClause.getArgs(), row);
                        // Each existing row adds its key predicate with that row's values, joined
                        // by OR. E.g. with id=? as the key, rows keyed 7 and 9 give (id=?) OR
                        // (id=?) with arguments 7 and 9.
                        disregardConditionClause.append("(" + pkClause.getSql() + ")", args, " OR ", "");
                        dataToUpdate.add(row);
                    } else {
                        dataToInsert.add(row);
                    }
                }

                // The OR list is prefixed so the condition reads fk AND NOT (keys), or 1=1 AND NOT
                // (keys) when there is no ForeignKey, selecting the stored rows whose keys were
                // not sent.
                if (fkClause != null && !fkClause.isEmpty()) {
                    disregardConditionClause.prepend(fkClause, " AND NOT (", ")");
                } else {
                    disregardConditionClause.prepend("1=1", null, " AND NOT (", ")");
                }

                // This DELETE must run before the inserts. New rows carry no key in the OR list,
                // so if the delete ran after them they would be removed too.
                int updatedCount = deleteData(action, logger, tableName, joinConditionSqlClause(new SqlClause[]{acClause, disregardConditionClause}, " AND "));

                if (dataToUpdate.size() > 0) {
                    updatedCount += updateDetailData(action, request, logger, tableName, detailDataNode, pkClause, dataToUpdate);
                }

                if (dataToInsert.size() > 0) {
                    updatedCount += insertDetailData(action, request, logger, tableName, detailDataNode, pkNode, fkNode, fkClause, dataToInsert);
                }

                return updatedCount;
            }
        }
    }

    /**
     * Any action except insert first deletes the rows matched by ForeignKey and Condition, and any
     * action except delete then inserts every given row, so an update rewrites the whole detail
     * set. With neither clause, the delete has no WHERE.
     */
    private static int processDataWithoutPrimaryKey(Action action, Map<String, Object> request, Logger logger, String tableName, DictionaryNode detailDataNode, SqlClause acClause, DictionaryNode fkNode, SqlClause fkClause, List<List<Object>> dataToProcess, int actionType) throws Exception {
        int updatedCount = 0;
        if (actionType != DBHelper.ACTION_INSERT) {
            updatedCount += deleteData(action, logger, tableName, joinConditionSqlClause(new SqlClause[]{fkClause, acClause}, " AND "));
        }
        if (actionType != DBHelper.ACTION_DELETE) {
            updatedCount += insertDetailData(action, request, logger, tableName, detailDataNode, null, fkNode, fkClause, dataToProcess);
        }
        return updatedCount;
    }

    /**
     * Prepares one UPDATE, with SET from Column and WHERE from the key clause, and reruns it per
     * row with row values bound by position. For each row it sets $detailRow$, runs
     * Action.Preparation, logs before, executes, logs after, runs Action.Modification, and then
     * processes nested DetailData with this row as parent data.
     */
    private static int updateDetailData(Action action, Map<String, Object> request, Logger logger, String detailTableName, DictionaryNode detailDataNode, SqlClause pkClause, List<List<Object>> dataToUpdate) throws Exception {
        DictionaryNode columnNode = detailDataNode.getChildIgnoreCase("Column");
        // Non-numeric Column parameters are resolved from request once, here, so changes a
        // Preparation script makes to request do not reach them. Changes to the row list itself
        // are bound.
        SqlClause columnClause = (columnNode == null ? null : createUpdateSqlClause(action, columnNode, request, true, null));

        SqlClause clause = new SqlClause("UPDATE " + detailTableName);
        clause.append(columnClause, " SET ", "");

        clause.append(pkClause, " WHERE ", "");

        int updatedCount = 0;
        try (PreparedStatement stmt = clause.createPreparedStatement(action.getConnection())) {
            for (List<Object> row : dataToUpdate) {
                request.put("$detailRow$", row);

                DictionaryNode preparationNode = detailDataNode.getChildIgnoreCase("Action.Preparation");
                if (preparationNode != null) {
                    ScriptEngine interpreter = createProcessInterpreter(action, request, detailDataNode);
                    interpreter.put("action", "update");
                    interpreter.put("data", row);
                    Action.interpret(interpreter, action.getString(preparationNode));
                }

                // The log condition carries this row's own key values, so logging covers only this
                // row.
                SqlClause conditionClause = new SqlClause(pkClause.getSql(), fillIndexedValue(pkClause.getArgs(), row));

                List<String> changeIdList = null;
                if (logger != null && action.getLogId() != null) {
                    changeIdList = logger.logBeforeUpdate(action.getLogId(), detailTableName, conditionClause);
                }

                clause.applyIndexedArgs(stmt, row);
                updatedCount += stmt.executeUpdate();

                if (logger != null && action.getLogId() != null) {
                    logger.logAfterUpdate(changeIdList, null);
                }

                DictionaryNode modificationNode = detailDataNode.getChildIgnoreCase("Action.Modification");
                if (modificationNode != null) {
                    ScriptEngine interpreter = createProcessInterpreter(action, request, detailDataNode);
                    interpreter.put("action", "update");
                    interpreter.put("data", row);
                    Action.interpret(interpreter, action.getString(modificationNode));
                }

                DictionaryNode detailDataListNode = detailDataNode.getChildIgnoreCase("DetailData");
                if (detailDataListNode != null) {
                    updatedCount += processDetailDataList(action, request, logger, detailDataListNode, row, DBHelper.ACTION_UPDATE);
                }
                request.remove("$detailRow$");
            }
        } catch (SQLException e) {
            debugger.info(clause.toString());
            throw e;
        }
        return updatedCount;
    }

    /**
     * Builds one INSERT with columns in the order Column, ForeignKey, PrimaryKey, and reruns it
     * for each row with the row's values bound by position. Retrieve targets receive generated
     * keys: a numeric target is a row position, and any other target is a request key, so nested
     * details and the logger can see the new key.
     */
    private static int insertDetailData(Action action, Map<String, Object> request, Logger logger, String detailTableName, DictionaryNode detailDataNode, DictionaryNode pkNode, DictionaryNode fkNode, SqlClause fkClause, List<List<Object>> dataToInsert) throws Exception {
        DictionaryNode columnNode = detailDataNode.getChildIgnoreCase("Column");

        SqlClause columnClause = new SqlClause();
        SqlClause valueClause = new SqlClause();

        SqlClause[] columnInsertClause = (columnNode == null ? null : createInsertSqlClause(action, columnNode, request, true, null));
        if (columnInsertClause != null) {
            columnClause.append(columnInsertClause[0], ",", "");
            valueClause.append(columnInsertClause[1], ",", "");
        }

        SqlClause[] fkInsertClause = (fkNode == null ? null : createInsertSqlClause(action, fkNode, request, true, null));
        if (fkInsertClause != null) {
            columnClause.append(fkInsertClause[0], ",", "");
            valueClause.append(fkInsertClause[1], ",", "");
        }

        SqlClause[] pkInsertClause = (pkNode == null ? null : createInsertSqlClause(action, pkNode, request, true, null));
        if (pkInsertClause != null) {
            columnClause.append(pkInsertClause[0], ",", "");
            valueClause.append(pkInsertClause[1], ",", "");
        }

        Map<String, List<String>> retrieveColumns = new LinkedHashMap<>();
        fillRetrieveColumn(action, columnNode, retrieveColumns);
        fillRetrieveColumn(action, pkNode, retrieveColumns);

        SqlClause clause = new SqlClause("INSERT INTO " + detailTableName);
        clause.append(columnClause, " (", ")");
        clause.append(valueClause, " VALUES (", ")");

        String[] generatedKeys = null;
        if (retrieveColumns.size() > 0) {
            generatedKeys = new String[retrieveColumns.size()];
            int index = 0;
            for (String generatedKey : retrieveColumns.keySet()) {
                generatedKeys[index++] = generatedKey;
            }
        }

        int updatedCount = 0;
        try (PreparedStatement stmt = clause.createPreparedStatement(action.getConnection(), generatedKeys)) {
            // This clause drives per-row insert logging. Without a key, the whole batch is logged
            // once after the loop with the ForeignKey condition.
            SqlClause pkClause = (pkNode == null ? null : createConditionSqlClause(action, pkNode, request, " AND ", false, false, false));

            for (List<Object> row : dataToInsert) {
                request.put("$detailRow$", row);

                DictionaryNode preparationNode = detailDataNode.getChildIgnoreCase("Action.Preparation");
                if (preparationNode != null) {
                    ScriptEngine interpreter = createProcessInterpreter(action, request, detailDataNode);
                    interpreter.put("action", "insert");
                    interpreter.put("data", row);
                    Action.interpret(interpreter, action.getString(preparationNode));
                }

                // Binding happens after the Preparation script, so values the script puts into the
                // row are inserted.
                clause.applyIndexedArgs(stmt, row);
                updatedCount += stmt.executeUpdate();

                // Only the first generated-key row is read per execution. Key column i matches the
                // i-th retrieveColumns entry.
                if (retrieveColumns.size() > 0) {
                    try (ResultSet rs = stmt.getGeneratedKeys()) {
                        if (rs.next()) {
                            int index = 0;
                            for (Entry<String, List<String>> entry : retrieveColumns.entrySet()) {
                                String value;
                                int type = rs.getMetaData().getColumnType(index + 1);
                                if (type == Types.TIMESTAMP || type == Types.TIME || type == Types.DATE) {
                                    value = StringUtil.format(rs.getTimestamp(index + 1), "dd/MM/yyyy HH:mm:ss");
                                } else {
                                    value = rs.getString(index + 1);
                                }

                                for (String column : entry.getValue()) {
                                    if (NumberUtil.isNumber(column)) {
                                        int columnIndex = Integer.valueOf(column);
                                        // Short rows are padded with nulls up to the target. E.g.
                                        // a target of 3 on a two-element row adds nulls at
                                        // positions 2 and 3, then sets position 3 to the key.
                                        while (row.size() <= columnIndex) {
                                            row.add(null);
                                        }
                                        row.set(columnIndex, value);
                                    } else {
                                        request.put(column, value);
                                    }
                                }

                                index++;
                            }
                        }
                    }
                }

                if (logger != null && action.getLogId() != null && pkClause != null && !pkClause.isEmpty()) {
                    SqlClause conditionClause = new SqlClause(pkClause.getSql(), fillIndexedValue(pkClause.getArgs(), row));
                    logger.logAfterInsert(detailTableName, action.getLogId(), conditionClause);
                }

                DictionaryNode modificationNode = detailDataNode.getChildIgnoreCase("Action.Modification");
                if (modificationNode != null) {
                    ScriptEngine interpreter = createProcessInterpreter(action, request, detailDataNode);
                    interpreter.put("action", "insert");
                    interpreter.put("data", row);
                    Action.interpret(interpreter, action.getString(modificationNode));
                }

                DictionaryNode detailDataListNode = detailDataNode.getChildIgnoreCase("DetailData");
                if (detailDataListNode != null) {
                    // Nested details get this row as parent data, so their numeric sources and
                    // ForeignKey positions see the keys just written into it.
                    updatedCount += processDetailDataList(action, request, logger, detailDataListNode, row, DBHelper.ACTION_INSERT);
                }

                request.remove("$detailRow$");
            }

            if (logger != null && action.getLogId() != null && (pkClause == null || pkClause.isEmpty())) {
                logger.logAfterInsert(detailTableName, action.getLogId(), fkClause);
            }
        } catch (SQLException e) {
            debugger.info(clause.toString());
            throw e;
        }

        return updatedCount;
    }

    /**
     * Declare children are SQL templates with $applicationId$ filled in. Each Data child names a
     * template and holds tab-separated values that replace the template's ? marks in order by text
     * substitution; e.g. x<tab>y supplies x to the first ? and y to the second. Statements run one
     * by one on a single Statement, and a failure is logged and rethrown after the earlier
     * statements have already run.
     */
    public static void batchUpdate(Action action, DictionaryNode node) throws Exception {
        if (node == null) {
            return;
        }

        Map<String, String> templates = new HashMap<>();
        DictionaryNode declarationNode = node.getChild("Declare");
        for (DictionaryNode templateNode : declarationNode.getChildList()) {
            templates.put(templateNode.getNodeName(), StringUtil.replaceAll(action.getString(templateNode), "$applicationId$", action.getApplicationId()));
        }

        DictionaryNode dataListNode = node.getChild("Data");
        Statement stmt = null;
        try {
            stmt = action.getConnection().createStatement();
            for (DictionaryNode dataNode : dataListNode.getChildList()) {
                String sql = templates.get(dataNode.getNodeName());
                // A Data child whose name matches no declared template, or matches one with empty
                // text, stops the batch.
                if (sql == null || sql.isEmpty()) {
                    throw new Exception("Template '" + dataNode.getNodeName() + "' is not declared");
                }
                String value = action.getString(dataNode);
                sql = StringUtil.replaceAll(sql, "?", StringUtil.toStringVector(value, "\t"));
                try {
                    debugger.log(Level.INFO, "Executing {0} {1}", new Object[]{dataNode.getNodeName(), StringUtil.replaceAll(value, "\t", ",")});
                    stmt.executeUpdate(sql);
                    debugger.info("Completed");
                } catch (Exception ex) {
                    debugger.log(Level.INFO, "Sql statement: {0}", sql);
                    throw ex;
                }
            }
        } finally {
            Database.closeObject(stmt);
        }
    }

    /**
     * Works like the Action overload, but reads raw node values with getValue and uses the given
     * connection and application id, so no Action is needed.
     */
    public static void batchUpdate(DictionaryNode node, Connection connection, String applicationId) throws Exception {
        if (node == null) {
            return;
        }

        Map<String, String> templates = new HashMap<>();
        DictionaryNode declarationNode = node.getChild("Declare");
        for (DictionaryNode templateNode : declarationNode.getChildList()) {
            templates.put(templateNode.getNodeName(), StringUtil.replaceAll(templateNode.getValue(), "$applicationId$", applicationId));
        }

        DictionaryNode dataListNode = node.getChild("Data");
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            for (DictionaryNode dataNode : dataListNode.getChildList()) {
                String sql = templates.get(dataNode.getNodeName());
                if (sql == null || sql.isEmpty()) {
                    throw new Exception("Template '" + dataNode.getNodeName() + "' is not declared");
                }
                String value = dataNode.getValue();
                sql = StringUtil.replaceAll(sql, "?", StringUtil.toStringVector(value, "\t"));
                try {
                    debugger.log(Level.INFO, "Executing {0} {1}", new Object[]{dataNode.getNodeName(), StringUtil.replaceAll(value, "\t", ",")});
                    stmt.executeUpdate(sql);
                    debugger.info("Completed");
                } catch (Exception ex) {
                    debugger.log(Level.INFO, "Sql statement: {0}", sql);
                    throw ex;
                }
            }
        } finally {
            Database.closeObject(stmt);
        }
    }

    /**
     * Runs the children in order, matching their names in any case; unknown names are skipped.
     * INSERT, UPDATE and DELETE store their affected-row count as wak.updatedCount in the action
     * parameters, so only the last such step's count remains. WHILE and IF call process again on
     * their children with the same request map, so values set by one step are visible to later
     * ones.
     */
    public static void process(Action action, Map<String, Object> request, DictionaryNode processListNode) throws Exception {
        if (processListNode == null) {
            return;
        }

        List<DictionaryNode> processList = processListNode.getChildList();
        if (processList == null || processList.isEmpty()) {
            return;
        }

        for (DictionaryNode processNode : processList) {
            if (processNode.getNodeName().equalsIgnoreCase("INSERT")) {
                action.getParameters().put("wak.updatedCount", DBHelper.insert(action, request, processNode));
            } else if (processNode.getNodeName().equalsIgnoreCase("UPDATE")) {
                action.getParameters().put("wak.updatedCount", DBHelper.update(action, request, processNode));
            } else if (processNode.getNodeName().equalsIgnoreCase("DELETE")) {
                action.getParameters().put("wak.updatedCount", DBHelper.delete(action, request, processNode));
            } else if (processNode.getNodeName().equalsIgnoreCase("FETCH")) {
                DBHelper.fetch(action, request, processNode);
            } else if (processNode.getNodeName().equalsIgnoreCase("BATCHUPDATE")) {
                DBHelper.batchUpdate(action, processNode);
            } else if (processNode.getNodeName().equalsIgnoreCase("BATCHSCRIPT")) {
                WakInstaller.executeBatchScript(processNode, action.getConnection(), action.getApplicationId());
            } else if (processNode.getNodeName().equalsIgnoreCase("SCRIPT")) {
                action.interpret(action.getString(processNode));
            } else if (processNode.getNodeName().equalsIgnoreCase("SQLSCRIPT")) {
                // Passes true unless IgnoreError is set to true.
                Database.executeScript(action.getConnection(), new StringReader(action.getString(processNode)), !DictionaryHelper.booleanValue(action, processNode.getChild("IgnoreError"), false));
            } else if (processNode.getNodeName().equalsIgnoreCase("PLSQL")) {
                String sql = action.getString(processNode);
                if (sql == null || sql.isEmpty()) {
                    throw new Exception("PLSQL statement is not specified in configuration file, can not do executing, at " + processNode.getTrace());
                }
                // Each Replacement child maps the marker $name$ to the request field named by its
                // value. The value is SQL-escaped and pasted in as text, or empty when absent;
                // e.g. Replacement.ID = custId replaces $ID$ with request custId.
                DictionaryNode replacementListNode = processNode.getChildIgnoreCase("Replacement");
                if (replacementListNode != null) {
                    for (DictionaryNode replacementNode : replacementListNode.getChildList()) {
                        sql = StringUtil.replaceAll(sql,
                                "$" + replacementNode.getNodeName() + "$",
                                StringEscapeUtil.escapeSql(StringUtil.nvl(request.get(action.getString(replacementNode)), "")));
                    }
                }
                Database.executeUpdate(action.getConnection(), sql);
            } else if (processNode.getNodeName().equalsIgnoreCase("VALIDATION")) {
                // Parameter rules run before SQL rules, and either list may be absent.
                DictionaryNode validationNode = processNode.getChildIgnoreCase("Parameter");
                if (validationNode != null) {
                    DBHelper.validateParameterList(action, validationNode, request);
                }
                validationNode = processNode.getChildIgnoreCase("SQL");
                if (validationNode != null) {
                    DBHelper.validateSQLList(action, validationNode, request);
                }
            } else if (processNode.getNodeName().equalsIgnoreCase("WHILE")) {
                // The condition is tested before every pass, and nothing else bounds the loop, so
                // the child steps must change what the condition reads.
                while (evaluateCondition(action, request, processNode)) {
                    DictionaryNode childProcessNode = processNode.getChildIgnoreCase("Process");
                    if (childProcessNode != null) {
                        DBHelper.process(action, request, childProcessNode);
                    }
                }
            } else if (processNode.getNodeName().equalsIgnoreCase("IF")) {
                if (evaluateCondition(action, request, processNode)) {
                    DictionaryNode childProcessNode = processNode.getChildIgnoreCase("True");
                    if (childProcessNode != null) {
                        DBHelper.process(action, request, childProcessNode);
                    }
                } else {
                    DictionaryNode childProcessNode = processNode.getChildIgnoreCase("False");
                    if (childProcessNode != null) {
                        DBHelper.process(action, request, childProcessNode);
                    }
                }
            } else if (processNode.getNodeName().equalsIgnoreCase("NOTIFICATION")) {
                NotificatorManager.getInstance().process(action, processNode);
            }
        }
    }

    /**
     * The node's own value, when set, is a script whose result must be a Boolean. Otherwise an
     * SQLCondition child is run through ValidationHelper.validateSql, and having neither throws.
     * The script runs through action.interpret, not through a createProcessInterpreter engine.
     */
    public static boolean evaluateCondition(Action action, Map<String, Object> request, DictionaryNode processNode) throws Exception {
        String script = action.getString(processNode);
        if (script == null || script.isEmpty()) {
            DictionaryNode sqlConditionNode = processNode.getChildIgnoreCase("SQLCondition");
            if (sqlConditionNode != null) { //berdasarkan sql statement?
                String sql = action.getString(sqlConditionNode);
                return ValidationHelper.validateSql(action.getConnection(), sql);
            } else {
                throw new Exception("SQLCondition/Script must be declared in IF node, at " + processNode.getTrace());
            }
        } else {
            Object obj = action.interpret(script);
            if (obj != null && obj instanceof Boolean) {
                return (Boolean) obj;
            } else {
                throw new Exception("Return type of condition script must be boolean, at " + processNode.getTrace());
            }
        }
    }

    /**
     * Default.CreatorField and Default.CreatedField list the request keys that receive the session
     * userName and the current time in Global.DATE_TIME_FORMAT. The modifier fields are then
     * stamped too, so an insert fills all four kinds and overwrites any values sent under those
     * names.
     */
    public static void fillDefaultInsertValue(Action action, Map<String, Object> request) throws Exception {
        List<String> creatorList = StringUtil.toStringVector(action.getString(action.getConfig(), "Default.CreatorField"));
        for (String field : creatorList) {
            request.put(field, action.getRequest().getSession().getAttribute("userName"));
        }

        List<String> createdList = StringUtil.toStringVector(action.getString(action.getConfig(), "Default.CreatedField"));
        for (String field : createdList) {
            request.put(field, StringUtil.format(new Date(), Global.DATE_TIME_FORMAT));
        }

        fillDefaultUpdateValue(action, request);
    }

    /**
     * Stamps only the modifier and modified fields; update calls it alone.
     */
    public static void fillDefaultUpdateValue(Action action, Map<String, Object> request) throws Exception {
        List<String> modifierList = StringUtil.toStringVector(action.getString(action.getConfig(), "Default.ModifierField"));
        for (String field : modifierList) {
            request.put(field, action.getRequest().getSession().getAttribute("userName"));
        }

        List<String> modifiedList = StringUtil.toStringVector(action.getString(action.getConfig(), "Default.ModifiedField"));
        for (String field : modifiedList) {
            request.put(field, StringUtil.format(new Date(), Global.DATE_TIME_FORMAT));
        }
    }

    /**
     * Each definition's value lists parameter names. A numeric name becomes an IntegerHolder row
     * position, other names are looked up in mapValue, and a name is kept as a StringHolder when
     * mapValue is null. If a parameter is null with ignoreNullValue set, or blank or an empty list
     * with ignoreBlankValue set, the whole definition is dropped, or replaced by name=Automatic
     * when that child is set. Kept definitions become predicates joined by separator.
     */
    public static SqlClause createConditionSqlClause(Action action,
            DictionaryNode columnNode,
            Map mapValue,
            String separator,
            boolean ignoreNullValue,
            boolean ignoreBlankValue,
            boolean formatted) throws Exception {
        StringBuilder sql = new StringBuilder();
        List<Object> valueList = new ArrayList<>();

        for (DictionaryNode definitionNode : columnNode.getChildList()) {
            boolean found = false;
            List<Object> subValueList = new ArrayList<>();

            List<String> parameterNames = StringUtil.toStringVector(action.getString(definitionNode));

            for (String parameterName : parameterNames) {
                Object obj;

                if (NumberUtil.isNumber(parameterName)) {
                    obj = new IntegerHolder(Integer.parseInt(parameterName));
                } else if (mapValue != null) {
                    obj = mapValue.get(parameterName);
                } else {
                    obj = new StringHolder(parameterName);
                }

                // Setting found ends the scan of this definition. subValueList is local, so no
                // partial arguments reach valueList.
                if (ignoreNullValue && obj == null) {
                    found = true;
                    break;
                }

                if (obj instanceof List) {
                    // A list of lists is reduced by CollectionUtil.getColumnDataFrom2DVector with
                    // column 0 before use.
                    if (((List) obj).size() > 0 && ((List) obj).get(0) instanceof List) {
                        List lst = CollectionUtil.getColumnDataFrom2DVector((List) obj, 0);
                        if (!ignoreBlankValue || lst.size() > 0) {
                            subValueList.add(lst);
                        } else {
                            found = true;
                            break;
                        }
                    } else if (!ignoreBlankValue || ((List) obj).size() > 0) {
                        subValueList.add(obj);
                    } else {
                        found = true;
                        break;
                    }
                } else if (!ignoreBlankValue || (obj != null && !obj.equals(""))) {
                    subValueList.add(obj);
                } else {
                    found = true;
                    break;
                }
            }

            if (!found) {
                // A scalar gets one ? and a list gets one ? per element, and all arguments go into
                // valueList in order. E.g. 4 and [1,2,3] give the groups ? and ?,?,? with
                // arguments 4,1,2,3, which then replace the ? marks of the format.
                List<String> binds = new LinkedList<>();
                for (Object obj : subValueList) {
                    if (obj instanceof List) {
                        StringBuilder bind = new StringBuilder();
                        for (Object v : (List) obj) {
                            if (bind.length() > 0) {
                                bind.append(",");
                            }
                            bind.append("?");
                            valueList.add(v);
                        }
                        binds.add(bind.toString());
                    } else {
                        valueList.add(obj);
                        binds.add("?");
                    }
                }

                // Without a Format the predicate is name=?. With formatted false, a Format
                // starting with ( becomes name in Format, and any other Format becomes
                // name=Format. With formatted true the Format is the whole predicate.
                String format = action.getString(definitionNode, "Format");
                if (format.isEmpty()) {
                    format = definitionNode.getNodeName() + "=?";
                } else if (!formatted) {
                    if (format.startsWith("(")) {
                        format = definitionNode.getNodeName() + " in " + format;
                    } else {
                        format = definitionNode.getNodeName() + "=" + format;
                    }
                }

                format = StringUtil.replaceAll(format, "?", binds);

                // Each predicate gets a leading space and a trailing separator, and the last
                // separator is cut after the loop. E.g. two predicates with AND give a=? AND b=?,
                // each preceded by a space.
                sql.append(' ');
                sql.append(format);
                sql.append(separator);
            } else {
                String automatic = action.getString(definitionNode, "Automatic");
                if (automatic != null && !automatic.isEmpty()) {
                    sql.append(' ');
                    sql.append(definitionNode.getNodeName()).append("=").append(automatic);
                    sql.append(separator);
                }
            }
        }

        if (sql.length() > 0) {
            sql.setLength(sql.length() - separator.length());
        }

        return new SqlClause(sql.toString(), valueList);
    }

    /**
     * Wraps each non-empty clause in parentheses and joins them with separator, skipping null or
     * empty ones; e.g. A and B give (A) AND (B). When every clause is empty the result is empty,
     * and deleteData then adds no WHERE.
     */
    private static SqlClause joinConditionSqlClause(SqlClause[] clauses, String separator) throws Exception {
        SqlClause result = new SqlClause();
        for (SqlClause clause : clauses) {
            if (clause != null && !clause.isEmpty()) {
                result.append(clause, (result.isEmpty() ? "" : separator) + "(", ")");
            }
        }
        return result;
    }

    /**
     * Returns two clauses: index 0 holds the comma list of column names, and index 1 holds the
     * matching value expressions and their arguments. An Automatic child inserts its SQL text
     * directly. Otherwise each parameter adds an argument: numeric names as IntegerHolder row
     * positions, quoted names as literal strings, and other names from mapValue with null turned
     * into an empty string. Format, or ? by default, is the value text.
     */
    public static SqlClause[] createInsertSqlClause(Action action, DictionaryNode columnNode, Map mapValue, boolean ignoreNullValue, List excludeList) throws Exception {
        StringBuilder fieldListStatement = new StringBuilder();
        StringBuilder valueListStatement = new StringBuilder();
        List<Object> valueList = new ArrayList<>();

        for (DictionaryNode definitionNode : columnNode.getChildList()) {
            if (excludeList != null && excludeList.indexOf(definitionNode.getNodeName()) >= 0) {
                continue;
            }

            DictionaryNode automaticNode = definitionNode.getChildIgnoreCase("Automatic");
            if (automaticNode != null) {
                String automatic = action.getString(automaticNode);
                if (automatic != null && !automatic.isEmpty()) {
                    fieldListStatement.append(definitionNode.getNodeName());
                    fieldListStatement.append(',');
                    valueListStatement.append(automatic);
                    valueListStatement.append(',');
                }
            } else {
                List<String> parameterList = StringUtil.toStringVector(action.getString(definitionNode));
                if (parameterList.size() > 0) {
                    boolean isFound = false;
                    for (String parameterName : parameterList) {
                        if (NumberUtil.isNumber(parameterName)) {
                            valueList.add(new IntegerHolder(Integer.parseInt(parameterName)));
                        } else if (parameterName.startsWith("'") && parameterName.endsWith("'")) {
                            valueList.add(parameterName.substring(1, parameterName.length() - 1));
                        } else {
                            Object obj = mapValue.get(parameterName);
                            // With ignoreNullValue, a parameter missing from mapValue drops the
                            // whole column from the insert.
                            if (ignoreNullValue && obj == null) {
                                isFound = true;
                                break;
                            }
                            valueList.add(StringUtil.nvl(obj, ""));
                        }
                    }

                    if (isFound) {
                        continue;
                    }

                    String format = action.getString(definitionNode, "Format");
                    if (format.isEmpty()) {
                        format = "?";
                    }

                    fieldListStatement.append(definitionNode.getNodeName());
                    fieldListStatement.append(',');
                    valueListStatement.append(format);
                    valueListStatement.append(',');
                } else {
                    String format = action.getString(definitionNode, "Format");
                    if (format.isEmpty()) {
                        continue;
                    }

                    fieldListStatement.append(definitionNode.getNodeName());
                    fieldListStatement.append(',');
                    valueListStatement.append(format);
                    valueListStatement.append(',');
                }
            }
        }

        // Removes the trailing comma that follows every appended item.
        if (fieldListStatement.length() > 0) {
            fieldListStatement.setLength(fieldListStatement.length() - 1);
        }

        if (valueListStatement.length() > 0) {
            valueListStatement.setLength(valueListStatement.length() - 1);
        }

        return new SqlClause[]{
            new SqlClause(fieldListStatement.toString(), null),
            new SqlClause(valueListStatement.toString(), valueList)
        };
    }

    /**
     * Follows the same resolution rules as createInsertSqlClause but yields one name=value list
     * for SET. E.g. definitions status (value status) and qty (value 2) without Format give
     * status=?,qty=? with arguments request status and row position 2.
     */
    public static SqlClause createUpdateSqlClause(Action action, DictionaryNode columnNode, Map mapValue, boolean ignoreNullValue, List excludeList) throws Exception {
        StringBuilder sql = new StringBuilder();
        List<Object> valueList = new ArrayList<>();

        for (DictionaryNode definitionNode : columnNode.getChildList()) {
            if (excludeList != null && excludeList.indexOf(definitionNode.getNodeName()) >= 0) {
                continue;
            }

            DictionaryNode automaticNode = definitionNode.getChildIgnoreCase("Automatic");
            if (automaticNode != null) {
                String value = action.getString(automaticNode);
                if (value != null && !value.isEmpty()) {
                    sql.append(definitionNode.getNodeName());
                    sql.append('=');
                    sql.append(value);
                    sql.append(',');
                }
            } else {
                List<String> parameterList = StringUtil.toStringVector(action.getString(definitionNode));
                if (parameterList.size() > 0) {
                    boolean isFound = false;
                    for (String parameterName : parameterList) {
                        if (NumberUtil.isNumber(parameterName)) {
                            valueList.add(new IntegerHolder(Integer.parseInt(parameterName)));
                        } else if (parameterName.startsWith("'") && parameterName.endsWith("'")) {
                            valueList.add(parameterName.substring(1, parameterName.length() - 1));
                        } else {
                            Object obj = mapValue.get(parameterName);
                            if (ignoreNullValue && obj == null) {
                                isFound = true;
                                break;
                            }
                            valueList.add(StringUtil.nvl(obj, ""));
                        }
                    }

                    if (isFound) {
                        continue;
                    }

                    String format = action.getString(definitionNode, "Format");
                    if (format.isEmpty()) {
                        format = "?";
                    }

                    sql.append(definitionNode.getNodeName());
                    sql.append('=');
                    sql.append(format);
                    sql.append(',');
                } else {
                    String format = action.getString(definitionNode, "Format");
                    if (format.isEmpty()) {
                        continue;
                    }

                    sql.append(definitionNode.getNodeName());
                    sql.append('=');
                    sql.append(format);
                    sql.append(',');
                }
            }
        }

        // Removes the trailing comma left by the last assignment.
        if (sql.length() > 0) {
            sql.setLength(sql.length() - 1);
        }

        return new SqlClause(sql.toString(), valueList);
    }

    /**
     * Maps each column name to the parameter names, taken from definition values, that receive its
     * generated value; only definitions with a Retrieve child count. Several definitions for the
     * same column add targets to one entry, so one key can feed several request keys or row
     * positions.
     */
    private static void fillRetrieveColumn(Action action, DictionaryNode node, Map<String, List<String>> result) throws Exception {
        if (node != null) {
            for (DictionaryNode definitionNode : node.getChildList()) {
                DictionaryNode retrieveNode = definitionNode.getChildIgnoreCase("Retrieve");
                if (retrieveNode != null) {
                    String name = definitionNode.getNodeName();
                    List<String> row = result.get(name);
                    if (row == null) {
                        row = new LinkedList<>();
                        result.put(name, row);
                    }
                    row.add(action.getString(definitionNode));
                }
            }
        }
    }

    /**
     * Resolves a clause's arguments against one detail row: each IntegerHolder is replaced by the
     * row value at its position, and other arguments are kept. E.g. arguments [position 0, A] with
     * row [17, x] give [17, A]. A position past the row's end throws IndexOutOfBoundsException.
     */
    private static List<Object> fillIndexedValue(List<Object> args, List<Object> row) throws Exception {
        List<Object> result = new LinkedList<>();

        for (Object arg : args) {
            if (arg instanceof IntegerHolder) {
                result.add(row.get(((IntegerHolder) arg).value));
            } else {
                result.add(arg);
            }
        }

        return result;
    }
}

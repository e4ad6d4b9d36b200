/*
 * Writes the audit trail with plain JDBC on the connection from init(), which must be called
 * first. logSessionStart() stores the session id that later headers use. Each logged change is one
 * row read with SELECT * under the given condition and saved as COLUMN=value lines. For updates,
 * logBeforeUpdate() stores before_data and remembers each change's table and condition.
 * logAfterUpdate() reads the rows again and fills after_data.
 */
package com.tellelor.wak.mgr;

import com.tellelor.sql.Database;
import com.tellelor.sql.SqlClause;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audit logger of wak.dic's DefaultLogger: a session (ADM_SESSION), its headers
 * (ADM_LOG_HEADER, one per process run), their parameters (ADM_LOG_PARAMETER) and the rows each
 * change touched (ADM_LOG_CHANGE: type I, U or D, table, condition, the row before and after as
 * COLUMN=value lines), all written on the connection it is given.
 */
public class DefaultLogger implements Logger {
    private Connection connection;
    private String applicationId;
    private String ipAddress;
    /**
     * Null until logSessionStart(); headers logged before it carry a null session id.
     */
    private String sessionId;
    /**
     * The table and condition of each change logged before an update, to read the rows after it.
     */
    private final Map<String, Object[]> pendingUpdates = new HashMap<>();

    @Override
    public void init(Connection connection, String applicationId, String ipAddress) throws Exception {
        this.connection = connection;
        this.applicationId = applicationId;
        this.ipAddress = ipAddress;
    }

    @Override
    public String logSessionStart(String userName) throws Exception {
        sessionId = nextValue("seq_adm_session");
        // The user id is the largest one with that name, or null when no user has it; the name is
        // also stored as given.
        execute("insert into adm_session (session_id, app_id, user_id, user_name, ip_address) values (?, ?, (select max(user_id) from adm_user where user_name = ?), ?, ?)",
                sessionId, applicationId, userName, userName, ipAddress);
        return sessionId;
    }

    @Override
    public void logSessionDestroyed(String errorCd) throws Exception {
        execute("update adm_session set destroyed = current_timestamp, error_cd = ? where session_id = ?", errorCd, sessionId);
    }

    @Override
    public String logHeader(String moduleName, String actionName, String hostName, String type, String refId) throws Exception {
        String logId = nextValue("seq_adm_log");
        execute("insert into adm_log_header (log_id, session_id, app_id, module_name, action_name, host_name, log_type, ref_id) values (?, ?, ?, ?, ?, ?, ?, ?)",
                logId, sessionId, applicationId, moduleName, actionName, hostName, type, refId);
        return logId;
    }

    @Override
    public void logParameter(String logId, String nmParam, String valParam) throws Exception {
        execute("insert into adm_log_parameter (log_id, param_name, param_value) values (?, ?, ?)", logId, nmParam, valParam);
    }

    @Override
    public List<String> logBeforeUpdate(String logId, String tableName, SqlClause where) throws Exception {
        // One change per row that matches now, each with its own id.
        List<String> changeIds = logChanges(logId, "U", tableName, where, true);
        for (String changeId : changeIds) {
            pendingUpdates.put(changeId, new Object[]{tableName, where});
        }
        return changeIds;
    }

    /**
     * Reads again the rows of the changes, in the order they were read before the update.
     */
    @Override
    public void logAfterUpdate(List<String> logIds, String errorCd) throws Exception {
        // Changes sharing one condition (a map key, compared by the clause's equals) read the
        // table once. The rows are then handed out in order: with changes c1 and c2 and two rows
        // read again, c1 gets the first and c2 the second. When fewer rows match after the update,
        // the later changes get a null after_data.
        Map<Object, List<String>> rowsByCondition = new HashMap<>();
        for (String changeId : logIds) {
            // Removing the entry keeps the map from growing; each change id is completed once.
            Object[] pending = pendingUpdates.remove(changeId);
            List<String> rows = rowsByCondition.get(pending[1]);
            if (rows == null) {
                rows = readRows((String) pending[0], (SqlClause) pending[1]);
                rowsByCondition.put(pending[1], rows);
            }
            execute("update adm_log_change set after_data = ?, error_cd = ? where change_id = ?", rows.isEmpty() ? null : rows.remove(0), errorCd, changeId);
        }
    }

    @Override
    public void logAfterInsert(String tableName, String logId, SqlClause where) throws Exception {
        // Rows are read after the insert, so they go into after_data.
        logChanges(logId, "I", tableName, where, false);
    }

    @Override
    public void logBeforeDelete(String tableName, String logId, SqlClause where) throws Exception {
        // Rows are read before the delete, since they are gone afterwards.
        logChanges(logId, "D", tableName, where, true);
    }

    private List<String> logChanges(String logId, String type, String tableName, SqlClause where, boolean before) throws Exception {
        List<String> changeIds = new ArrayList<>();
        for (String row : readRows(tableName, where)) {
            String changeId = nextValue("seq_adm_log_change");
            execute("insert into adm_log_change (change_id, log_id, change_type, table_name, condition_text, " + (before ? "before_data" : "after_data")
                    + ") values (?, ?, ?, ?, ?, ?)", changeId, logId, type, tableName, where == null ? null : where.toString(), row);
            changeIds.add(changeId);
        }
        return changeIds;
    }

    private List<String> readRows(String tableName, SqlClause where) throws Exception {
        SqlClause clause = new SqlClause("SELECT * FROM " + tableName);
        // With no condition, or an empty one, every row of the table is logged.
        if (where != null && !where.isEmpty()) {
            clause.append(where, " WHERE ", "");
        }
        List<String> rows = new ArrayList<>();
        try (PreparedStatement stmt = clause.createPreparedStatement(connection); ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Null columns are written as empty text, so null and "" look the same in the
                    // log.
                    row.append(meta.getColumnName(i)).append('=').append(rs.getString(i) == null ? "" : rs.getString(i)).append('\n');
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private String nextValue(String sequence) throws Exception {
        // Ids come from database sequences through a select from dual.
        return Database.getValue(connection, "select " + sequence + ".nextval from dual");
    }

    private void execute(String sql, String... args) throws Exception {
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // Every parameter, ids included, is bound as a string.
                stmt.setString(i + 1, args[i]);
            }
            stmt.executeUpdate();
        }
    }
}

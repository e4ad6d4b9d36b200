/*
 * Runs a configured SQL query for events inside one JDBC transaction and hands each result row to
 * a subclass through processEvent. config compiles the QueryEventSql setting into an MVEL
 * template. The three-argument execute opens a connection with auto-commit off and calls the
 * four-argument execute. That method renders the template from a context map holding the thread,
 * the cutoff times, the connection and this processor, runs the query, and calls processEvent once
 * per row. The template must be set, by config or the setter, before execute runs.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.sql.Database;
import com.tellelor.wak.mgr.DataSourceManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.mvel2.templates.CompiledTemplate;
import org.mvel2.templates.TemplateCompiler;
import org.mvel2.templates.TemplateRuntime;

public abstract class DBEventProcessor extends EventProcessor {
    /**
     * Compiled MVEL template whose output is the event query SQL; it stays null until config or
     * setQueryEventTemplate assigns it.
     */
    protected CompiledTemplate queryEventTemplate;

    public CompiledTemplate getQueryEventTemplate() {
        return queryEventTemplate;
    }

    public void setQueryEventTemplate(CompiledTemplate queryEventTemplate) {
        this.queryEventTemplate = queryEventTemplate;
    }

    @Override
    public DictionaryNode getParameterDefinition() {
        // Only QueryEventSql is declared here, as a text-area parameter.
        DictionaryNode event = new DictionaryNode();
        event.addChild(
            ManageableThread.createParameterDefinition(
                "QueryEventSql",
                "TextArea",
                "Template of sql to query events in group, can use following variables: thread, cn, eventGroup, beginCutoffTime, endCutoffTime",
                ManageableThread.createTextParameterDefinition(4096, null)
            )
        );
        return event;
    }

    @Override
    public void config(DictionaryNode config) throws Exception {
        super.config(config);
        String code = getCode();
        // process query event sql template
        String queryEventSql = ManageableThread.loadMandatory(code + ".QueryEventSql", config.getString("QueryEventSql"));
        setQueryEventTemplate(TemplateCompiler.compileTemplate(queryEventSql));
    }

    protected Connection createConnection() throws Exception {
        // Each call takes a new connection from the shared data source; the caller closes it.
        return DataSourceManager.getInstance().getDataSource().getConnection();
    }

    @Override
    public void execute(ManageableThread caller, long beginCutoffTime, long endCutoffTime) throws Exception {
        Connection cn = null;
        try {
            cn = createConnection();
            // Every row shares this transaction. The commit runs only after all rows succeed, so
            // any exception rolls back what the earlier rows wrote before the connection is closed.
            cn.setAutoCommit(false);
            execute(caller, beginCutoffTime, endCutoffTime, cn);
            cn.commit();
        } catch (Exception ex) {
            if (cn != null) {
                // cn is still null only when createConnection itself threw, so there is nothing to
                // roll back.
                cn.rollback();
            }
            throw ex;
        } finally {
            Database.closeObject(cn);
        }
    }

    protected void execute(ManageableThread caller, long beginCutoffTime, long endCutoffTime, Connection cn) throws Exception {
        // One map serves both template rendering and every processEvent call. "row" is overwritten
        // for each row, but anything processEvent adds stays visible to later rows.
        Map context = new HashMap();
        context.put("thread", caller);
        context.put("beginCutoffTime", Long.valueOf(beginCutoffTime));
        context.put("endCutoffTime", Long.valueOf(endCutoffTime));
        context.put("cn", cn);
        context.put("ep", this);

        Statement stmt = null;
        ResultSet rs = null;
        try {
            // create query sql
            String sql = (String) TemplateRuntime.execute(getQueryEventTemplate(), context);
            // query event
            stmt = cn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                // put into context
                int colCount = rs.getMetaData().getColumnCount();
                Object[] row = new Object[colCount];
                for (int colIndex = 0; colIndex < colCount; colIndex++) {
                    row[colIndex] = rs.getObject(colIndex + 1);
                }
                context.put("row", row);
                // process
                caller.logMonitor("Start processing an event of " + getCode());
                processEvent(context, caller, beginCutoffTime, endCutoffTime, cn, row);
                caller.logMonitor("Completed");
            }
        } finally {
            // Only the result set and statement are closed here; the connection stays open so the
            // outer execute can commit or roll back.
            Database.closeObject(rs);
            Database.closeObject(stmt);
        }
    }

    public abstract void processEvent(
        Map context,
        ManageableThread caller,
        long beginCutoffTime,
        long endCutoffTime,
        Connection cn,
        Object[] row
    ) throws Exception;
}

/*
 * Wraps each file handled by the inherited file-processing hooks in database work driven by five
 * optional MVEL SQL templates set as parameters. fillParameter compiles the templates.
 * beforeProcessFile opens a connection with auto-commit off, stores it in the per-file parameter
 * map under "Connection", looks up a file id, runs a validation query and then a before-process
 * update. processFileCompleted or processFileFailed run their update on that same connection, and
 * afterProcessFile commits and closes it. A blank template turns its step into a no-op, and
 * subclasses supply the connection through createConnection.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.sql.Database;
import com.tellelor.util.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.mvel2.templates.CompiledTemplate;
import org.mvel2.templates.TemplateCompiler;
import org.mvel2.templates.TemplateRuntime;

public abstract class DataFileDBProcessor extends DataFileProcessor {
	/**
	 * Each template field is null when its parameter was null or empty, which makes the matching
	 * SQL step do nothing.
	 */
	protected CompiledTemplate sqlQueryFileIdStatement;
	protected CompiledTemplate sqlValidateStatement;
	protected CompiledTemplate sqlBeforeProcessStatement;
	protected CompiledTemplate sqlProcessSuccessStatement;
	protected CompiledTemplate sqlProcessFailureStatement;

	public DictionaryNode getParameterDefinition() {
		DictionaryNode nd = new DictionaryNode();
		String mvelVariables = StringUtil.join(getMvelVariableList(), ", ");
		nd.addChild(createParameterDefinition("SQLQueryFileIdStatement", "TextArea", "SQL Statement to get file id for a file.\nMVEL expression, can use " + mvelVariables + " as variables", createTextParameterDefinition(16536, null)));
		nd.addChild(createParameterDefinition("SQLValidateStatement", "TextArea", "SQL Statement to be executed to check the validity of the file.\nMVEL expression, can use " + mvelVariables + " as variables", createTextParameterDefinition(16536, null)));
		nd.addChild(createParameterDefinition("SQLBeforeProcessStatement", "TextArea", "SQL Statement to be executed before processing data from file.\nMVEL expression, can use " + mvelVariables + " as variables", createTextParameterDefinition(16536, null)));
		nd.addChild(createParameterDefinition("SQLProcessSuccessStatement", "TextArea", "SQL Statement to be executed when processing data from file completed successfully.\nMVEL expression, can use " + mvelVariables + " as variables", createTextParameterDefinition(16536, null)));
		nd.addChild(createParameterDefinition("SQLProcessFailureStatement", "TextArea", "SQL Statement to be executed when processing data from file failed.\nMVEL expression, can use " + mvelVariables + " as variables", createTextParameterDefinition(16536, null)));
		// This class's own definitions come first, followed by the inherited ones.
		nd.children.addAll(super.getParameterDefinition().getChildList());
		return nd;
	}

	/**
	 * The superclass parameters are filled first. The templates must be compiled here before any
	 * hook runs; otherwise the fields stay null and every SQL step is silently skipped.
	 */
	public void fillParameter() throws Exception {
		super.fillParameter();
		sqlQueryFileIdStatement = compileTemplate(getParameter("SQLQueryFileIdStatement"));
		sqlValidateStatement = compileTemplate(getParameter("SQLValidateStatement"));
		sqlBeforeProcessStatement = compileTemplate(getParameter("SQLBeforeProcessStatement"));
		sqlProcessSuccessStatement = compileTemplate(getParameter("SQLProcessSuccessStatement"));
		sqlProcessFailureStatement = compileTemplate(getParameter("SQLProcessFailureStatement"));
	}

	public List<String> getMvelVariableList() {
		// FileId is added to the inherited names, so the parameter help text built in
		// getParameterDefinition advertises it too.
		List<String> result = super.getMvelVariableList();
		result.add("FileId");
		return result;
	}

	/**
	 * Returning null instead of compiling an empty string is what lets evaluateTemplate and the
	 * execute methods treat an unset statement as "skip".
	 */
	public CompiledTemplate compileTemplate(String template) {
		if (template == null || template.isEmpty()) {
			return null;
		}
		return TemplateCompiler.compileTemplate(template);
	}

	public String evaluateTemplate(CompiledTemplate template, Map context) {
		if (template == null) {
			return null;
		}
		return (String) TemplateRuntime.execute(template, context);
	}

	protected abstract Connection createConnection() throws Exception;

	public String queryFileId(Connection cn, Map<String, String> parameter) throws Exception {
		return executeSqlQuery(cn, sqlQueryFileIdStatement, parameter);
	}

	public String validateFile(Connection cn, Map<String, String> parameter) throws Exception {
		return executeSqlQuery(cn, sqlValidateStatement, parameter);
	}

	/**
	 * Returns the first column of the first row, or null when the template is unset, renders to an
	 * empty string, or the query returns no rows. On any failure the rendered SQL is logged and
	 * the exception is rethrown, and the result set and statement are closed either way.
	 */
	protected String executeSqlQuery(Connection cn, CompiledTemplate sqlTemplate, Map<String, String> parameter) throws Exception {
		String sql = evaluateTemplate(sqlTemplate, parameter);
		if (sql == null || sql.isEmpty()) {
			return null;
		}
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = cn.createStatement();
			rs = stmt.executeQuery(sql);
			if (!rs.next()) {
				return null;
			}
			return rs.getString(1);
		} catch (Exception ex) {
			logMonitor("Error '" + ex.getMessage() + "' occurred while executing sql statement: " + sql);
			throw ex;
		} finally {
			Database.closeObject(rs);
			Database.closeObject(stmt);
		}
	}

	public void executeBeforeProcessStatement(Connection cn, Map<String, String> parameter) throws Exception {
		executeSqlUpdate(cn, sqlBeforeProcessStatement, parameter);
	}

	public void executeProcessSuccessStatement(Connection cn, Map<String, String> parameter) throws Exception {
		executeSqlUpdate(cn, sqlProcessSuccessStatement, parameter);
	}

	public void executeProcessFailureStatement(Connection cn, Map<String, String> parameter) throws Exception {
		executeSqlUpdate(cn, sqlProcessFailureStatement, parameter);
	}

	/**
	 * Runs on the caller's connection without committing. The commit happens later in
	 * afterProcessFile.
	 */
	protected void executeSqlUpdate(Connection cn, CompiledTemplate sqlTemplate, Map<String, String> parameter) throws Exception {
		String sql = evaluateTemplate(sqlTemplate, parameter);
		if (sql == null || sql.isEmpty()) {
			return;
		}
		Database.executeUpdate(cn, sql);
	}

	protected void beforeProcessFile(Map parameter, String originFileName, String sourceFileName, File sourceFile) throws Exception {
		super.beforeProcessFile(parameter, originFileName, sourceFileName, sourceFile);
		Connection cn = createConnection();
		if (cn == null) {
			throw new Exception("Could not create connection to database");
		}
		// With auto-commit off, the before-process statement and the success or failure statement
		// are committed together in afterProcessFile.
		cn.setAutoCommit(false);
		// Later hooks read the connection from this map entry, so this hook must run before them.
		parameter.put("Connection", cn);
		String fileId = queryFileId(cn, parameter);
		// FileId is set only when the query returns a row with a non-null first column.
		if (fileId != null) {
			parameter.put("FileId", fileId);
		}
		String validationResult = validateFile(cn, parameter);
		// Any non-empty value is treated as the rejection message. The counts are zeroed before
		// throwing so the map carries zero totals for the rejected file. The connection is already
		// in the map, so afterProcessFile can still commit and close it.
		if (validationResult != null && validationResult.length() > 0) {
			parameter.put("RecordCount", "0");
			parameter.put("CommittedCount", "0");
			parameter.put("ErrorCount", "0");
			parameter.put("IgnoredCount", "0");
			parameter.put("InvalidCount", "0");
			throw new Exception(validationResult);
		}
		executeBeforeProcessStatement(cn, parameter);
	}

	protected void processFileCompleted(Map parameter, String originFileName, String sourceFileName, File sourceFile) throws Exception {
		super.processFileCompleted(parameter, originFileName, sourceFileName, sourceFile);
		// Uses the connection that beforeProcessFile stored in the map.
		executeProcessSuccessStatement((Connection) parameter.get("Connection"), parameter);
	}

	protected void processFileFailed(Map parameter, String originFileName, String sourceFileName, File sourceFile) throws Exception {
		super.processFileFailed(parameter, originFileName, sourceFileName, sourceFile);
		// The failure statement's writes are committed by afterProcessFile just like the success
		// path, not rolled back.
		executeProcessFailureStatement((Connection) parameter.get("Connection"), parameter);
	}

	protected void afterProcessFile(Map parameter, String originFileName, String sourceFileName, File sourceFile) throws Exception {
		try {
			super.afterProcessFile(parameter, originFileName, sourceFileName, sourceFile);
		} finally {
			Connection cn = (Connection) parameter.get("Connection");
			if (cn != null) {
				try {
					// The nested finally closes the connection even if the commit itself fails.
					cn.commit();
				} finally {
					Database.closeObject(cn);
				}
			}
		}
	}
}

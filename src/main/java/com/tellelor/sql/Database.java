/*
 * Static JDBC helpers for closing quietly, copying result rows into lists of strings, running
 * single queries and updates, and running a line-based script. The query helpers open and close
 * their own Statement and ResultSet with try-with-resources, while the Connection stays with the
 * caller. executeScript gathers lines into statements and hands each one to execute, which either
 * rethrows a failure with the SQL text or drops it.
 */
package com.tellelor.sql;

import java.io.BufferedReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC helpers.
 */
public class Database {

    public static void closeObject(Connection cn) {
        // A failure on close is swallowed, so these can sit in finally blocks without replacing an
        // earlier exception.
        try {
            if (cn != null) {
                cn.close();
            }
        } catch (SQLException ex) {
            // already unusable
        }
    }

    public static void closeObject(Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException ex) {
            // already unusable
        }
    }

    public static void closeObject(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException ex) {
            // already unusable
        }
    }

    /**
     * Every row of the result as a list of column texts; the lists may be changed.
     */
    public static List<List<String>> convertToVector(ResultSet rs) throws SQLException {
        return convertToVector(rs, Integer.MAX_VALUE);
    }

    public static List<List<String>> convertToVector(ResultSet rs, int maxRows) throws SQLException {
        List<List<String>> result = new ArrayList<>();
        int columns = rs.getMetaData().getColumnCount();
        // The size test comes first, so once maxRows rows are read the cursor is not advanced
        // again, and a maxRows of 0 reads nothing.
        while (result.size() < maxRows && rs.next()) {
            List<String> row = new ArrayList<>();
            for (int i = 1; i <= columns; i++) {
                // JDBC numbers columns from 1, and each value is read as text, null for SQL NULL.
                row.add(rs.getString(i));
            }
            result.add(row);
        }
        return result;
    }

    public static List<List<String>> executeQuery(Connection cn, String sql) throws SQLException {
        try (Statement stmt = cn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            return convertToVector(rs);
        }
    }

    public static int executeUpdate(Connection cn, String sql) throws SQLException {
        try (Statement stmt = cn.createStatement()) {
            return stmt.executeUpdate(sql);
        }
    }

    /**
     * Runs the statements of a script. A statement ends with ';' at the end of a line, or with a
     * line holding only '/' (for blocks that contain ';'). Errors stop the script when
     * stopOnError, else they are skipped.
     */
    public static void executeScript(Connection cn, Reader reader, boolean stopOnError) throws Exception {
        BufferedReader br = new BufferedReader(reader);
        StringBuilder statement = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            String trimmed = line.trim();
            // Blank lines and lines starting with -- are dropped only between statements; inside a
            // statement they are kept and sent with it.
            if (statement.length() == 0 && (trimmed.isEmpty() || trimmed.startsWith("--"))) {
                continue;
            }
            if (trimmed.equals("/")) {
                execute(cn, statement.toString(), stopOnError);
                statement.setLength(0);
            } else if (trimmed.endsWith(";") && !(statement + trimmed).toUpperCase().matches("(?s)\\s*(CREATE\\s+(OR\\s+REPLACE\\s+)?(PROCEDURE|FUNCTION|TRIGGER)|DECLARE|BEGIN)\\b.*")) {
                // The ending line is added trimmed and without its ';', while earlier lines are
                // added as read plus a newline.
                statement.append(trimmed, 0, trimmed.length() - 1);
                execute(cn, statement.toString(), stopOnError);
                statement.setLength(0);
            } else {
                statement.append(line).append('\n');
            }
        }
        // Runs any text left without a terminator at the end of input; execute ignores it when it
        // is blank.
        execute(cn, statement.toString(), stopOnError);
    }

    private static void execute(Connection cn, String sql, boolean stopOnError) throws SQLException {
        if (sql.trim().isEmpty()) {
            return;
        }
        try (Statement stmt = cn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException ex) {
            if (stopOnError) {
                // Wraps the error with the statement text while keeping its SQL state and vendor
                // code. With stopOnError false the failure is dropped and the script goes on.
                throw new SQLException(ex.getMessage() + " in: " + sql, ex.getSQLState(), ex.getErrorCode(), ex);
            }
        }
    }

    /**
     * First column of the first row; throws when there is no row.
     */
    public static String getValue(Connection cn, String sql) throws SQLException {
        try (Statement stmt = cn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            // A row whose first column is NULL returns null; only a missing row throws.
            if (!rs.next()) {
                throw new SQLException("No data found: " + sql);
            }
            return rs.getString(1);
        }
    }

    public static Connection getConnection(String url, String user, String password) throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }
}

/*
 * Builds SQL text step by step while keeping its bound values in a list whose order matches the
 * '?' marks. The text and values then become a PreparedStatement, or literal SQL for logs. append
 * adds values at the end and prepend adds them at the front, so the list order keeps following the
 * text order. An IntegerHolder in the list stands for a column of a row: bind skips it, and
 * applyIndexedArgs replaces it with that column before binding.
 */
package com.tellelor.sql;

import com.tellelor.util.IntegerHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL text with the values bound to its '?' marks, in text order. Joining an empty clause or
 * text changes nothing; joining onto an empty clause takes the other part alone, without the
 * separator.
 */
public class SqlClause {
    private String sql;
    private final List<Object> args = new ArrayList<>();

    public SqlClause() {
        this("", null);
    }

    public SqlClause(String sql) {
        this(sql, null);
    }

    public SqlClause(String sql, List<Object> args) {
        this.sql = sql == null ? "" : sql;
        if (args != null) {
            this.args.addAll(args);
        }
    }

    public SqlClause(SqlClause other) {
        // The other clause's values are copied into this clause's own list, so later joins on
        // either clause leave the other's list untouched.
        this(other == null ? "" : other.sql, other == null ? null : other.args);
    }

    /**
     * this + prefix + sql + suffix.
     */
    public SqlClause append(String sql, List<Object> args, String prefix, String suffix) {
        if (sql == null || sql.isEmpty()) {
            return this;
        }
        // A clause of only blanks counts as empty, so its text is replaced and the prefix and
        // suffix are left out, though its values are still kept. Example: "a = ?" [1] appending "b
        // = ?" [2] with prefix " AND " gives "a = ? AND b = ?" [1, 2].
        if (isEmpty()) {
            this.sql = sql;
        } else {
            this.sql = this.sql + prefix + sql + suffix;
        }
        if (args != null) {
            this.args.addAll(args);
        }
        return this;
    }

    public SqlClause append(SqlClause other, String prefix, String suffix) {
        return other == null ? this : append(other.sql, other.args, prefix, suffix);
    }

    /**
     * sql + separator + this + suffix.
     */
    public SqlClause prepend(String sql, List<Object> args, String separator, String suffix) {
        if (sql == null || sql.isEmpty()) {
            return this;
        }
        if (isEmpty()) {
            this.sql = sql;
        } else {
            this.sql = sql + separator + this.sql + suffix;
        }
        if (args != null) {
            // The new values go first because their text now stands before the existing marks.
            this.args.addAll(0, args);
        }
        return this;
    }

    public SqlClause prepend(SqlClause other, String separator, String suffix) {
        return other == null ? this : prepend(other.sql, other.args, separator, suffix);
    }

    public boolean isEmpty() {
        return sql.trim().isEmpty();
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getArgs() {
        return args;
    }

    public PreparedStatement createPreparedStatement(Connection cn) throws SQLException {
        return createPreparedStatement(cn, null);
    }

    public PreparedStatement createPreparedStatement(Connection cn, String[] generatedKeys) throws SQLException {
        PreparedStatement stmt = generatedKeys == null ? cn.prepareStatement(sql) : cn.prepareStatement(sql, generatedKeys);
        try {
            applyArgs(stmt);
        } catch (SQLException ex) {
            // If binding fails the statement is closed before rethrowing, so the caller never
            // holds a half-bound one.
            stmt.close();
            throw ex;
        }
        return stmt;
    }

    public void applyArgs(PreparedStatement stmt) throws SQLException {
        bind(stmt, args);
    }

    /**
     * Binds the arguments, taking each IntegerHolder as the index of a column of row.
     */
    public void applyIndexedArgs(PreparedStatement stmt, List<Object> row) throws SQLException {
        List<Object> values = new ArrayList<>();
        for (Object arg : args) {
            // The holder's value is a zero-based index into row. Example: args ["x", holder 2]
            // with row [a, b, c] bind "x" and c.
            values.add(arg instanceof IntegerHolder ? row.get(((IntegerHolder) arg).value) : arg);
        }
        bind(stmt, values);
    }

    /**
     * Binds the values in order; an IntegerHolder (a row's column, bound by applyIndexedArgs) is
     * left unbound.
     */
    private static void bind(PreparedStatement stmt, List<Object> values) throws SQLException {
        int index = 1;
        for (Object value : values) {
            if (value instanceof IntegerHolder) {
                // The position is still used up, so later values keep the parameter number of
                // their own '?'.
                index++;
                continue;
            }
            if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                // A plain java.util.Date becomes a Timestamp so the time of day is kept;
                // java.sql.Date and Timestamp pass through unchanged.
                value = new Timestamp(((java.util.Date) value).getTime());
            }
            stmt.setObject(index++, value);
        }
    }

    /**
     * The SQL with every argument written in as a literal, for logs.
     */
    public String createPlainStatement() {
        StringBuilder result = new StringBuilder();
        int argIndex = 0;
        boolean quoted = false;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                // A doubled quote toggles twice, so escaped quotes inside a literal leave the
                // state right and a '?' inside quotes stays text.
                quoted = !quoted;
            }
            if (c == '?' && !quoted && argIndex < args.size()) {
                Object value = args.get(argIndex++);
                if (value == null) {
                    result.append("NULL");
                } else if (value instanceof Number) {
                    result.append(value);
                } else {
                    // Example: "name = ?" with O'Brien gives name = 'O''Brien', and marks beyond
                    // the number of values are left as '?'.
                    result.append('\'').append(String.valueOf(value).replace("'", "''")).append('\'');
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    @Override
    public String toString() {
        return createPlainStatement();
    }
}

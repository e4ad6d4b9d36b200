/*
 * Tests SqlClause, which pairs SQL text with a list of positional arguments and joins pieces with
 * separators. The argument list follows the order of the placeholders in the text, including when
 * pieces are prepended. The last test runs clauses against an in-memory HSQLDB database to check
 * how values are bound.
 */
package com.tellelor.sql;

import static org.junit.jupiter.api.Assertions.*;

import com.tellelor.util.IntegerHolder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SqlClauseTest {
    @Test
    void joinsPartsAndKeepsArgumentsInTextOrder() {
        // The " AND " separator goes between the two parts, giving "a=? AND b=?" with arguments
        // [1, "x"].
        SqlClause where = new SqlClause("a=?", List.of(1)).append("b=?", List.of("x"), " AND ", "");
        SqlClause clause = new SqlClause("SELECT * FROM t").append(where, " WHERE ", "");
        // Prepending puts both the text and the arguments in front: the arguments become [2, 1,
        // "x"].
        clause.prepend("c=?", List.of(2), "", "");
        // A null clause and an empty text with null arguments change nothing, and their " X "
        // separator is not added either.
        clause.append((SqlClause) null, " X ", "");
        clause.append("", null, " X ", "");
        assertEquals("c=?SELECT * FROM t WHERE a=? AND b=?", clause.getSql());
        assertEquals(Arrays.asList(2, 1, "x"), clause.getArgs());
    }

    @Test
    void anEmptyClauseTakesThePartWithoutSeparators() {
        // On an empty clause the part is taken as it is, so neither "," nor ")" appears.
        SqlClause clause = new SqlClause().append("x=?", List.of(1), ",", ")");
        assertEquals("x=?", clause.getSql());
        SqlClause select = new SqlClause().prepend("SELECT 1 FROM t", null, " WHERE ", "");
        assertEquals("SELECT 1 FROM t", select.getSql());
        // Text made only of whitespace counts as empty.
        assertTrue(new SqlClause("  ").isEmpty());
    }

    @Test
    void plainStatementWritesLiteralsOutsideQuotes() {
        SqlClause clause = new SqlClause("select '?' from t where a=? and b=? and c=?", Arrays.asList("it's", 3, null));
        // Placeholders inside quotes are left alone. The string is written with its quote doubled,
        // the number bare and null as NULL.
        assertEquals("select '?' from t where a='it''s' and b=3 and c=NULL", clause.createPlainStatement());
    }

    @Test
    void bindsValuesAndRowIndexes() throws Exception {
        // sql.syntax_ora lets HSQLDB accept the number and varchar2 column types used below.
        try (Connection cn = DriverManager.getConnection("jdbc:hsqldb:mem:sqlclause;sql.syntax_ora=true", "SA", "")) {
            cn.createStatement().execute("create table t (a number(5), b varchar2(10))");
            cn.createStatement().execute("insert into t values (1, 'x')");
            cn.createStatement().execute("insert into t values (2, 'y')");
            // The IntegerHolder argument is an index into the row list given to applyIndexedArgs:
            // index 1 picks 2 from ["ignored", 2], so the query matches the row whose b is "y".
            SqlClause clause = new SqlClause("select b from t where a=?", List.of(new IntegerHolder(1)));
            try (PreparedStatement stmt = cn.prepareStatement(clause.getSql())) {
                clause.applyIndexedArgs(stmt, Arrays.asList("ignored", 2));
                try (ResultSet rs = stmt.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals("y", rs.getString(1));
                }
            }
            // createPreparedStatement binds the clause's own arguments; both "x" and "y" match, so
            // the count is 2.
            try (PreparedStatement stmt = new SqlClause("select count(*) from t where b in (?,?)", List.of("x", "y")).createPreparedStatement(cn);
                    ResultSet rs = stmt.executeQuery()) {
                rs.next();
                assertEquals(2, rs.getInt(1));
            }
        }
    }
}

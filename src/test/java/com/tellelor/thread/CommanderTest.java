/*
 * Runs each command job once through TestSupport.loadJob and checks the session result and the job
 * log. SystemCommander feeds a script to an external process and enforces a timeout. JavaCommander
 * evaluates a script with the job bound as "thread", and SQLCommander and SQLCommanderEx run a
 * statement on the database.
 */
package com.tellelor.thread;

import static org.junit.jupiter.api.Assertions.*;

import com.tellelor.TestSupport;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class CommanderTest {

    @Test
    void systemCommanderFeedsTheScriptAndLogsTheOutput() throws Exception {
        // The script is given to sh; $((40+2)) is shell arithmetic, so "hello-42" in the log shows
        // that the shell ran the script and its output was captured.
        ManageableThread job = TestSupport.loadJob("system", SystemCommander.class.getName(),
                "Command = sh\nScript = echo hello-$((40+2))\nTimeout = 10");
        assertTrue(job.session());
        String log = job.getLogContent();
        assertTrue(log.contains("hello-42"), log);
        assertTrue(log.contains("exit code=0"), log);
    }

    @Test
    void systemCommanderStopsACommandPastItsTimeout() throws Exception {
        // sleep 20 runs past the one-second Timeout; the session must fail, log "timed out" and
        // return well before the 20 seconds.
        ManageableThread job = TestSupport.loadJob("system-timeout", SystemCommander.class.getName(), "Command = sleep 20\nTimeout = 1");
        long start = System.currentTimeMillis();
        assertFalse(job.session());
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertTrue(job.getLogContent().contains("timed out"), job.getLogContent());
    }

    @Test
    void javaCommanderRunsTheScriptWithTheThreadBound() throws Exception {
        ManageableThread job = TestSupport.loadJob("script", JavaCommander.class.getName(),
                "Script = thread.logMonitor('from script ' + (6 * 7))");
        assertTrue(job.session());
        assertTrue(job.getLogContent().contains("from script 42"), job.getLogContent());

        // An unknown function makes the session return false and logs "Error occured", spelled as
        // in the checked message.
        ManageableThread failing = TestSupport.loadJob("script-error", JavaCommander.class.getName(), "Script = undefinedFunction()");
        assertFalse(failing.session());
        assertTrue(failing.getLogContent().contains("Error occured"), failing.getLogContent());
    }

    @Test
    void sqlCommanderLogsTheServerOutputOfTheCommand() throws Exception {
        try (Connection cn = TestSupport.connection()) {
            cn.createStatement().execute("create table sql_cmd_runs (n number(5))");
            // The procedure inserts one row and prints two lines through dbms_output; the
            // commander must log them in the order they were printed.
            cn.createStatement().execute("create procedure sql_cmd_demo() modifies sql data begin atomic "
                    + "insert into sql_cmd_runs values (1); call dbms_output.put_line('first line'); call dbms_output.put_line('second line'); end");
        }
        ManageableThread job = TestSupport.loadJob("sql", SQLCommander.class.getName(), "SQLCommand = { call sql_cmd_demo }");
        assertTrue(job.session());
        String log = job.getLogContent();
        assertTrue(log.indexOf("first line") > 0 && log.indexOf("second line") > log.indexOf("first line"), log);

        // SQLCommanderEx opens its own connection from DBUrl and DBUserName; here it points at the
        // same in-memory database, so the total is the procedure's row plus this one, 2.
        ManageableThread ex = TestSupport.loadJob("sql-ex", SQLCommanderEx.class.getName(),
                "DBUrl = jdbc:oracle-standin:mem:wak;sql.syntax_ora=true\nDBUserName = SA\nSQLCommand = insert into sql_cmd_runs values (2)");
        assertTrue(ex.session());
        try (Connection cn = TestSupport.connection(); ResultSet rs = cn.createStatement().executeQuery("select count(*) from sql_cmd_runs")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }
}

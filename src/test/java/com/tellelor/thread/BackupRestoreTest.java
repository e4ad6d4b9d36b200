/*
 * End-to-end tests of DataBackupThread and DataRestoreThread on the shared TestSupport database.
 * Jobs are loaded from inline configuration text. Backup exports rows older than a cutoff, unit by
 * unit (a day or a month), into gzip text files, writes rows of referencing tables to their own
 * files and may then delete them. Restore loads such files back into the tables and moves them to
 * its backup folder. The tables and the work directory are set up once in @BeforeAll, and the
 * first test's restore reads exactly the files its own backup wrote.
 */
package com.tellelor.thread;

import static org.junit.jupiter.api.Assertions.*;

import com.tellelor.TestSupport;
import com.tellelor.util.DateUtil;
import com.tellelor.util.Global;
import com.tellelor.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BackupRestoreTest {
    /**
     * Work directory from TestSupport, shared by every test here for job configs, backup, restore
     * and temp folders.
     */
    static Path work;

    @BeforeAll
    static void tables() throws Exception {
        work = TestSupport.workDir();
        try (Connection cn = TestSupport.connection()) {
            cn.createStatement().execute("create table bk_order (order_id number(10) primary key, created date not null, shipped date, note varchar2(100))");
            // bk_item references bk_order, so cleaning must delete items before their orders, and
            // restoring must insert orders before their items.
            cn.createStatement().execute("create table bk_item (item_id number(10) primary key, order_id number(10) not null references bk_order(order_id), qty number(5))");
        }
    }

    /**
     * Inserts one order and one item. created is the trimmed current date moved back daysAgo days,
     * stored one hour later; shipped is two hours later or null. Example: id 3 gives item 30 with
     * qty 3.
     */
    static void insertOrder(Connection cn, int id, int daysAgo, boolean shipped, String note) throws Exception {
        try (PreparedStatement ps = cn.prepareStatement("insert into bk_order values (?,?,?,?)")) {
            Date created = DateUtil.addDay(DateUtil.trim(new Date()), -daysAgo);
            ps.setInt(1, id);
            ps.setTimestamp(2, new Timestamp(created.getTime() + 3600000L));
            ps.setTimestamp(3, shipped ? new Timestamp(created.getTime() + 7200000L) : null);
            ps.setString(4, note);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = cn.prepareStatement("insert into bk_item values (?,?,?)")) {
            ps.setInt(1, id * 10);
            ps.setInt(2, id);
            ps.setInt(3, id);
            ps.executeUpdate();
        }
    }

    static int count(Connection cn, String sql) throws Exception {
        try (ResultSet rs = cn.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Reads the whole gzip file into memory as UTF-8 text.
     */
    static String gunzip(File file) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void backsUpAndCleansOldUnitsChildrenFirstThenRestoresThem() throws Exception {
        // Names the daily unit that holds orders 1 and 2, which is the part of the backup file
        // names checked below.
        String day10 = StringUtil.format(DateUtil.addDay(new Date(), -10), "yyyyMMdd");
        try (Connection cn = TestSupport.connection()) {
            insertOrder(cn, 1, 10, true, "tab\there\nline \\ back");
            insertOrder(cn, 2, 10, false, null);
            insertOrder(cn, 3, 9, true, "nine");
            insertOrder(cn, 4, 1, true, "recent");
        }
        Path backup = work.resolve("backup");
        // LastDataDate 30 days back and KeepingDuration 5 give a range that holds orders 1, 2 and
        // 3 (10 and 9 days back) but not order 4 (one day back). "Backup and clean" deletes what
        // was exported.
        ManageableThread job = TestSupport.loadJob("backup", DataBackupThread.class.getName(),
                "BackupDir = " + backup + "\nTempDir = " + work.resolve("backup-temp") + "\nBackupStyle = Directly\n"
                        + "BackupFileFormat = $TableName$_$DataDate$.txt\nBackupSetting {\n  Orders {\n    TableName = BK_ORDER\n"
                        + "    DateFieldName = CREATED\n    KeepingDuration = 5\n    BackupMethod = Backup and clean\n    DataStyle = Daily\n"
                        + "    LastDataDate = " + StringUtil.format(DateUtil.addDay(new Date(), -30), Global.DATE_FORMAT) + "\n  }\n}");
        assertTrue(job.session(), job.getLogContent());

        File orders = backup.resolve("BK_ORDER_" + day10 + ".txt.gz").toFile();
        // The rows of a referencing table go to the main file name plus "." and the lowercase
        // table name, then ".gz".
        File items = backup.resolve("BK_ORDER_" + day10 + ".txt.bk_item.gz").toFile();
        assertTrue(orders.exists() && items.exists(), String.join(",", backup.toFile().list()));
        String[] lines = gunzip(orders).split("\n");
        assertEquals("BK_ORDER", lines[0]);
        assertEquals("N\tD\tD\tS", lines[1]);
        assertEquals("ORDER_ID\tCREATED\tSHIPPED\tNOTE", lines[2]);
        // Three header lines (table name, type codes, column names) plus one line per row: 3 + 2 =
        // 5.
        assertEquals(5, lines.length);
        // Tab, newline and backslash in a value are written as \t, \n and \\, so one row stays on
        // one line.
        assertTrue(lines[3].endsWith("\ttab\\there\\nline \\\\ back"), lines[3]);
        // A null shipped date and a null note become empty fields after the 17-digit created
        // value.
        assertTrue(lines[4].matches("2\\t\\d{17}\\t\\t"), lines[4]);
        try (Connection cn = TestSupport.connection()) {
            // Orders 1, 2 and 3 were cleaned along with their items, so only order 4 and its item
            // remain.
            assertEquals(1, count(cn, "select count(*) from bk_order"));
            assertEquals(1, count(cn, "select count(*) from bk_item"));
        }
        String lastDataDate = job.getConfig().getString("Parameter.BackupSetting.Orders.LastDataDate");
        // LastDataDate moves to the last unit processed (9 days back) and is written to the job's
        // file under conf/jobs, so the next run starts from there.
        assertEquals(StringUtil.format(DateUtil.addDay(new Date(), -9), Global.DATE_FORMAT), lastDataDate);
        assertTrue(Files.readString(work.resolve("conf/jobs/backup.thread")).contains(lastDataDate));

        Path restored = work.resolve("restored");
        // Restore reads the backup folder of the run above; BatchSize and CommitSize of 2 mean the
        // rows arrive in more than one batch.
        ManageableThread restore = TestSupport.loadJob("restore", DataRestoreThread.class.getName(),
                "BatchSize = 2\nCommitSize = 2\nTargetFolder = " + backup + "\nTempFolder = " + work.resolve("restore-temp")
                        + "\nBackupFolder = " + restored + "\nBackupStyle = Directly");
        assertTrue(restore.session());
        try (Connection cn = TestSupport.connection()) {
            // All four orders and their items are back, with nulls restored as nulls and the
            // escaped note decoded.
            assertEquals(4, count(cn, "select count(*) from bk_order"));
            assertEquals(4, count(cn, "select count(*) from bk_item"));
            assertEquals(1, count(cn, "select count(*) from bk_order where order_id=2 and shipped is null and note is null"));
            try (ResultSet rs = cn.createStatement().executeQuery("select note from bk_order where order_id=1")) {
                rs.next();
                assertEquals("tab\there\nline \\ back", rs.getString(1));
            }
        }
        // Each restored file leaves TargetFolder and is moved into BackupFolder.
        assertEquals(0, backup.toFile().list().length);
        assertTrue(restored.resolve(orders.getName()).toFile().exists());
    }

    @Test
    void aMonthlyUnitStartsOnTheFirstOfItsMonthAndEndsBeforeTheCutoff() throws Exception {
        try (Connection cn = TestSupport.connection()) {
            // bk_log references itself through parent_id, and the unique (id, logged) pair is what
            // the two-column foreign key of bk_log_note refers to.
            cn.createStatement().execute("create table bk_log (id number(10) primary key, logged date, parent_id number(10) references bk_log(id), unique (id, logged))");
            cn.createStatement().execute("create table bk_log_note (log_id number(10), log_at date, foreign key (log_id, log_at) references bk_log (id, logged))");
            // Rows 1 and 2 fall in one month and row 3 in the first hour of the next month; the
            // note belongs to row 2.
            cn.createStatement().execute("insert into bk_log values (1, to_date('2020031512','YYYYMMDDHH24'), null)");
            cn.createStatement().execute("insert into bk_log values (2, to_date('2020033123','YYYYMMDDHH24'), 1)");
            cn.createStatement().execute("insert into bk_log values (3, to_date('2020040100','YYYYMMDDHH24'), null)");
            cn.createStatement().execute("insert into bk_log_note values (2, to_date('2020033123','YYYYMMDDHH24'))");
            try (PreparedStatement ps = cn.prepareStatement("insert into bk_log values (?, ?, null)")) {
                ps.setInt(1, 4);
                // Row 4 sits one hour before the trimmed current date and row 5 one minute ago,
                // both close to or past the cutoff.
                ps.setTimestamp(2, new Timestamp(DateUtil.trim(new Date()).getTime() - 3600000L));
                ps.executeUpdate();
                ps.setInt(1, 5);
                ps.setTimestamp(2, new Timestamp(System.currentTimeMillis() - 60000L));
                ps.executeUpdate();
            }
        }
        Path backup = work.resolve("backup-monthly");
        // Monthly units from LastDataDate, KeepingDuration 0 and "Backup only", so rows are
        // exported but never deleted.
        ManageableThread job = TestSupport.loadJob("backup-monthly", DataBackupThread.class.getName(),
                "BackupDir = " + backup + "\nTempDir = " + work.resolve("backup-monthly-temp") + "\nBackupStyle = Directly\n"
                        + "BackupFileFormat = log_$DataDate$\nBackupSetting {\n  Log {\n    TableName = BK_LOG\n"
                        + "    DateFieldName = LOGGED\n    KeepingDuration = 0\n    BackupMethod = Backup only\n    DataStyle = Monthly\n"
                        + "    LastDataDate = 01/01/2020\n  }\n}");
        assertTrue(job.session(), job.getLogContent());
        // Five lines are three headers plus rows 1 and 2; the next month's four lines are three
        // headers plus row 3.
        assertEquals(4, gunzip(backup.resolve("log_202003.gz").toFile()).split("\n").length - 1);
        assertEquals(4, gunzip(backup.resolve("log_202004.gz").toFile()).split("\n").length);
        // The note row is found through both key columns and goes to its own file: three headers
        // plus one row.
        assertEquals(4, gunzip(backup.resolve("log_202003.bk_log_note.gz").toFile()).split("\n").length, "a two-column foreign key");
        // The current month is not written because the unit ends after the cutoff.
        assertFalse(backup.resolve("log_" + StringUtil.format(new Date(), "yyyyMM") + ".gz").toFile().exists(), "this month reaches past the cutoff");
        try (Connection cn = TestSupport.connection()) {
            assertEquals(5, count(cn, "select count(*) from bk_log"));
        }
    }

    @Test
    void anArchiveWithNoRowsIsBackedUpOnce() throws Exception {
        Path target = work.resolve("restore-empty");
        Files.createDirectories(target);
        try (GZIPOutputStream out = new GZIPOutputStream(Files.newOutputStream(target.resolve("empty.gz")))) {
            out.write(new byte[0]);
        }
        ManageableThread restore = TestSupport.loadJob("restore-empty", DataRestoreThread.class.getName(),
                "BatchSize = 1\nCommitSize = 1\nTargetFolder = " + target + "\nTempFolder = " + work.resolve("restore-empty-temp")
                        + "\nBackupFolder = " + work.resolve("restore-empty-done") + "\nBackupStyle = Directly");
        assertTrue(restore.session());
        assertFalse(target.resolve("empty.gz").toFile().exists());
        assertTrue(work.resolve("restore-empty-done/empty.gz").toFile().exists(), restore.getLogContent());
    }
}

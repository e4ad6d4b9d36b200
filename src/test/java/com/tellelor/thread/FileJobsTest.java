/*
 * Integration tests for SqlLoaderImporter and FTPReceiver. @BeforeAll starts an HSQLDB network
 * server and an Apache FtpServer on the loopback interface, so a separate loader process and the
 * FTP job talk to real servers. Paths are relative to the working directory that
 * TestSupport.workDir prepares. Loader jobs take the shared configuration from loaderThread plus
 * extra lines and run a java command as their import script. FTP tests lay out files under
 * ftp-root, the home directory of the FTP user.
 */
package com.tellelor.thread;

import static org.junit.jupiter.api.Assertions.*;

import com.tellelor.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.hsqldb.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileJobsTest {
    /**
     * Fixed ports that must be free when the tests start; loaderCommand points the loader at
     * DB_PORT.
     */
    static final int DB_PORT = 9101;
    static final int FTP_PORT = 2121;
    static Server db;
    static FtpServer ftp;

    @BeforeAll
    static void servers() throws Exception {
        TestSupport.workDir();
        db = new Server();
        db.setAddress("127.0.0.1");
        db.setPort(DB_PORT);
        db.setDatabaseName(0, "wak");
        // The server serves the in-memory database "wak" inside this JVM, so rows loaded by the
        // external process are visible to the counts taken through TestSupport.connection().
        db.setDatabasePath(0, "mem:wak;sql.syntax_ora=true");
        db.setSilent(true);
        db.setLogWriter(null);
        // Keeps db.stop() in @AfterAll from ending the JVM.
        db.setNoSystemExit(true);
        db.start();

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(FTP_PORT);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("wak");
        user.setPassword("wak");
        user.setHomeDirectory(Files.createDirectories(Paths.get("ftp-root")).toAbsolutePath().toString());
        // Write permission lets the job move files into the backup directory and delete them on
        // the server.
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
    }

    @AfterAll
    static void stopServers() {
        ftp.stop();
        db.stop();
    }

    static int count(String sql) throws Exception {
        try (Connection cn = TestSupport.connection(); ResultSet rs = cn.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Shared loader configuration: *.csv files from inbox, a control file whose @{SourceFilePath}
     * is filled in per file, regexes that pull the read, skipped, rejected and discarded counts
     * from the loader log, and SQL that writes each file's committed count, or -1 on failure, into
     * load_log. extra adds the job-specific lines.
     */
    static String loaderThread(String extra) {
        return "TargetFolder = inbox\nWildcard = *.csv\nTempFolder = load-temp\nBackupFolder = load-done\nRejectFolder = load-rejected\n"
                + "NumberOfWorkerThread = 1\nScriptCommand = /bin/sh\n"
                + "ControlFileContent = <<END\nLOAD DATA\nINFILE '@{SourceFilePath}'\nAPPEND\nINTO TABLE load_target\n"
                + "FIELDS TERMINATED BY ',' OPTIONALLY ENCLOSED BY '\"'\n(id, name, born DATE \"YYYY-MM-DD\")\nEND\n"
                + "StatisticsExtraction {\n  SkippedRegex = skipped:\\s+(\\d+)\n  SkippedGroupIndex = 1\n  ReadRegex = read:\\s+(\\d+)\n  ReadGroupIndex = 1\n"
                + "  RejectedRegex = rejected:\\s+(\\d+)\n  RejectedGroupIndex = 1\n  DiscardedRegex = discarded:\\s+(\\d+)\n  DiscardedGroupIndex = 1\n}\n"
                + "SQLProcessSuccessStatement = insert into load_log values ('@{FileName}', @{CommittedCount})\n"
                + "SQLProcessFailureStatement = insert into load_log values ('@{FileName}', -1)\n" + extra;
    }

    static String loaderCommand() {
        // Launches the loader class on this test's classpath against the network server; the job
        // fills in the control, log and bad file placeholders.
        return "java -cp '" + System.getProperty("java.class.path") + "' standin.SqlLoader userid=SA/@jdbc:oracle-standin:hsql://127.0.0.1:" + DB_PORT
                + "/wak control=@{ControlFilePath} log=@{LogFilePath} bad=@{BadFilePath}";
    }

    @Test
    void sqlLoaderImporterLoadsGoodFilesAndRejectsBadOnes() throws Exception {
        try (Connection cn = TestSupport.connection()) {
            cn.createStatement().execute("create table load_target (id number(10) primary key, name varchar2(50), born date)");
            cn.createStatement().execute("create table load_log (file_name varchar2(100), committed number(10))");
        }
        Files.createDirectories(Paths.get("inbox"));
        // people.csv has a quoted name containing a comma and an empty date, and all three rows
        // load; broken.csv has an invalid date and is rejected.
        Files.writeString(Paths.get("inbox/people.csv"), "1,Ann,1990-01-02\n2,\"Doe, John\",1985-12-31\n3,Bob,\n");
        Files.writeString(Paths.get("inbox/broken.csv"), "4,Eve,not a date\n");
        ManageableThread job = TestSupport.loadJob("loader", SqlLoaderImporter.class.getName(),
                loaderThread("ImportScriptContent = " + loaderCommand()));
        assertTrue(job.session(), job.getLogContent());

        assertEquals(3, count("select count(*) from load_target"));
        assertEquals(1, count("select count(*) from load_target where name = 'Doe, John' and born = date '1985-12-31'"));
        // The success statement records 3 for people.csv and the failure statement -1 for
        // broken.csv.
        assertEquals(1, count("select count(*) from load_log where file_name = 'people.csv' and committed = 3"));
        assertEquals(1, count("select count(*) from load_log where file_name = 'broken.csv' and committed = -1"));
        assertTrue(Files.exists(Paths.get("load-done/people.csv")));
        // The loader's log is kept beside the loaded file in BackupFolder with a ".log" suffix,
        // and the bad file beside the rejected one.
        assertTrue(Files.readString(Paths.get("load-done/people.csv.log")).contains("Total logical records read:      3"));
        assertTrue(Files.exists(Paths.get("load-rejected/broken.csv")));
        assertTrue(Files.exists(Paths.get("load-rejected/broken.csv.bad")));
        assertEquals(0, Paths.get("inbox").toFile().list().length);
        // Both the inbox and the temp folder end up empty.
        assertEquals(0, Paths.get("load-temp").toFile().list().length);
        assertEquals("people.csv", job.getConfig().getString("Parameter.LastProcessFile"));
    }

    @Test
    void sqlLoaderImporterRetriesAfterTheConfiguredSeconds() throws Exception {
        try (Connection cn = TestSupport.connection()) {
            // "if not exists" because the other loader test may already have created the tables in
            // the shared database.
            cn.createStatement().execute("create table if not exists load_target (id number(10) primary key, name varchar2(50), born date)");
            cn.createStatement().execute("create table if not exists load_log (file_name varchar2(100), committed number(10))");
        }
        Files.createDirectories(Paths.get("inbox"));
        Files.writeString(Paths.get("inbox/retry.csv"), "10,Retry,2000-01-01\n");
        // The first run creates retry.marker, writes a busy message into the log and fails; the
        // retry finds the marker and runs the real loader.
        String script = "if [ ! -f retry.marker ]; then touch retry.marker; echo 'ORA-00054: resource busy' > @{LogFilePath}; exit 1; fi\n" + loaderCommand();
        ManageableThread job = TestSupport.loadJob("loader-retry", SqlLoaderImporter.class.getName(), loaderThread(
                "ImportScriptContent = <<END\n" + script + "\nEND\nRetryCondition {\n  Busy {\n    Type = Match\n    Regex = ORA-00054\n    Interval = 2\n  }\n}"));
        long start = System.currentTimeMillis();
        assertTrue(job.session(), job.getLogContent());
        assertEquals(1, count("select count(*) from load_target where id = 10"));
        assertTrue(job.getLogContent().contains("Waiting next retry completed"));
        assertTrue(System.currentTimeMillis() - start >= 8000, "waited 2 seconds before the retry");
    }

    @Test
    void ftpReceiverDownloadsMatchingFilesAndBacksThemUpOnTheServer() throws Exception {
        // Layout: /out holds a.txt and skip.log, /out/sub holds d.txt, and /gone holds g.txt.
        Path out = Files.createDirectories(Paths.get("ftp-root/out/sub"));
        Files.writeString(out.resolve("../a.txt"), "alpha");
        Files.writeString(out.resolve("../skip.log"), "log");
        Files.writeString(out.resolve("d.txt"), "delta");
        Files.createDirectories(Paths.get("ftp-root/gone"));
        Files.writeString(Paths.get("ftp-root/gone/g.txt"), "gamma");
        // Server settings shared by both locations; the indentation matches their nesting in the
        // config.
        String server = "Host = 127.0.0.1\n    Port = " + FTP_PORT + "\n    UserName = wak\n    Password = wak\n    Wildcard = *.txt\n"
                + "    TempDir = ftp-temp\n    LocalStyle = Directly\n";
        // Main walks /out recursively and moves files to /done; Gone deletes each file after
        // download and names the local copy with the expression 'copy-' + fileName.
        ManageableThread job = TestSupport.loadJob("ftp", FTPReceiver.class.getName(), "LocationList {\n  Main {\n    " + server
                + "    RemoteDir = /out\n    Recursive = true\n    BackupDir = /done\n    BackupStyle = Directly\n    LocalDir = received\n  }\n"
                + "  Gone {\n    " + server + "    RemoteDir = /gone\n    BackupStyle = Delete file\n    LocalDir = received-gone\n"
                + "    LocalFileFormat = 'copy-' + fileName\n  }\n}");
        assertTrue(job.session(), job.getLogContent());
        assertEquals("alpha", Files.readString(Paths.get("received/a.txt")));
        // The sub/ folder is kept both in the local copy and in the server backup.
        assertEquals("delta", Files.readString(Paths.get("received/sub/d.txt")));
        assertEquals("alpha", Files.readString(Paths.get("ftp-root/done/a.txt")));
        assertEquals("delta", Files.readString(Paths.get("ftp-root/done/sub/d.txt")));
        assertFalse(Files.exists(Paths.get("ftp-root/out/a.txt")));
        // skip.log does not match *.txt and stays where it is, while a.txt was moved away.
        assertTrue(Files.exists(Paths.get("ftp-root/out/skip.log")));
        assertEquals("gamma", Files.readString(Paths.get("received-gone/copy-g.txt")));
        assertFalse(Files.exists(Paths.get("ftp-root/gone/g.txt")));
    }

    @Test
    void ftpReceiverMovesToTheNextDatedFolderWhenTheCurrentOneIsDone() throws Exception {
        // The earlier dated folder is empty and a later one holds x.txt. Starting at the empty
        // folder, the first session finds nothing there and advances ProcessDate to the next
        // folder that exists; the second session downloads from it.
        Files.createDirectories(Paths.get("ftp-root/dated/20240101"));
        Files.createDirectories(Paths.get("ftp-root/dated/20240104"));
        Files.writeString(Paths.get("ftp-root/dated/20240104/x.txt"), "x");
        ManageableThread job = TestSupport.loadJob("ftp-dated", FTPReceiver.class.getName(), "LocationList {\n  Dated {\n"
                + "    Host = 127.0.0.1\n    Port = " + FTP_PORT + "\n    UserName = wak\n    Password = wak\n    Wildcard = *.txt\n    TempDir = ftp-temp\n"
                + "    RemoteDir = /dated\n    FTPStyle = Daily\n    DateFormat = yyyyMMdd\n    ProcessDate = 20240101\n    BackupStyle = Delete file\n"
                + "    LocalDir = received-dated\n  }\n}");
        assertTrue(job.session());
        assertEquals("20240104", job.getConfig().getString("Parameter.LocationList.Dated.ProcessDate"));
        // The advanced ProcessDate is saved both in the loaded config and in the job's file under
        // conf/jobs.
        assertTrue(Files.readString(Paths.get("conf/jobs/ftp-dated.thread")).contains("ProcessDate = 20240104"));
        assertTrue(job.session());
        assertEquals("x", Files.readString(Paths.get("received-dated/x.txt")));
    }
}

package com.tellelor;

import com.tellelor.dictionary.Dictionary;
import com.tellelor.thread.ManageableThread;
import com.tellelor.thread.ThreadManager;
import com.tellelor.util.Global;
import com.tellelor.wak.WakConfig;
import com.tellelor.wak.mgr.DataSourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.function.BooleanSupplier;

import standin.OracleStandIn;

/**
 * One working folder per test run: wak.dic (installed, data source "main" on an in-process
 * stand-in database holding the program's schema) under Global.RESOURCE_DIR.
 */
public final class TestSupport {
    private static Path work;
    private static ThreadManager manager;

    private TestSupport() {
    }

    public static synchronized Path workDir() throws Exception {
        if (work == null) {
            work = Files.createTempDirectory("wak-test");
            Files.writeString(work.resolve("wak.dic"), "Installed = true\n"
                    + "ThreadConfigFolder = " + work.resolve("conf/thread") + "\n"
                    + "SourceFolder = " + work.resolve("source") + "\n"
                    + "ActionLog = " + work.resolve("log/general/action.log") + "\n"
                    + "AlertLog = " + work.resolve("log/general/alert.log") + "\n"
                    + "DefaultDataSource = main\n"
                    + "DataSource {\n  main {\n    DriverClass = standin.OracleStandInDriver\n"
                    + "    Url = jdbc:oracle-standin:mem:wak;sql.syntax_ora=true\n    UserName = SA\n    Password =\n"
                    + "    MinSize = 1\n    MaxSize = 10\n    CheckoutTimeout = 5000\n    RemoveAbandonedTimeout = 600\n    SuspectTimeout = 300\n  }\n}\n");
            Global.RESOURCE_DIR = work.toString() + "/";
            try (Connection cn = connection()) {
                OracleStandIn.createDatabase(cn);
            }
        }
        return work;
    }

    public static Connection connection() throws Exception {
        workDir();
        return DataSourceManager.getInstance().getDataSource().getConnection();
    }

    /**
     * Loads a job the way the manager loads a .thread file (not started: StartupType 2), from
     * the file conf/jobs/&lt;id&gt;.thread whose Parameter node holds parameters (its log goes
     * to log/&lt;id&gt;/).
     */
    public static ManageableThread loadJob(String id, String className, String parameters) throws Exception {
        workDir();
        synchronized (TestSupport.class) {
            if (manager == null) {
                manager = new ThreadManager(WakConfig.getInstance().getConfig());
                manager.init();
            }
        }
        Path file = work.resolve("conf/jobs/" + id + ".thread");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "ThreadName = " + id + "\nClassName = " + className + "\nStartupType = 2\nSchedule = 0 0 0 1 1 ? 2099\n"
                + "Parameter {\n\tLogDir = " + work.resolve("log/" + id) + "\n" + parameters + "\n}\n");
        ManageableThread old = manager.getThread(id);
        if (old != null) {
            manager.removeThread(old);
        }
        return manager.loadThread(id, id, className, "2", new Dictionary(file.toFile()));
    }

    /**
     * Waits up to timeoutMs for the condition.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }
}

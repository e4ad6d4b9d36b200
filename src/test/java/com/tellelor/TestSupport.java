package com.tellelor;

import com.tellelor.util.Global;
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

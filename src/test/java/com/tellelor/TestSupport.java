package com.tellelor;

import com.tellelor.dictionary.Dictionary;
import com.tellelor.thread.ManageableThread;
import com.tellelor.thread.ThreadManager;
import com.tellelor.util.Global;
import com.tellelor.wak.WakConfig;
import com.tellelor.wak.mgr.DataSourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import java.sql.Connection;
import java.util.function.BooleanSupplier;

import standin.OracleStandIn;

/**
 * One working folder per test run: wak.dic (installed, data source "main" on an in-process
 * stand-in database holding the program's schema) under Global.RESOURCE_DIR.
 */
public final class TestSupport {
    public static final int SMTP_PORT = 3025;
    public static final int HTTP_PORT = 18080;

    private static Path work;
    private static ThreadManager manager;

    private TestSupport() {
    }

    /**
     * The test working folder (the process's current folder), emptied and set up on first use
     * with the files that the working folder run/ ships (its threads left out); its wak.dic uses
     * an in-process stand-in database, the web port HTTP_PORT and a test bean.
     */
    public static synchronized Path workDir() throws Exception {
        if (work == null) {
            work = Paths.get("").toAbsolutePath();
            try (Stream<Path> files = Files.walk(work)) {
                files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(work)).forEach(p -> p.toFile().delete());
            }
            Path run = Paths.get(System.getProperty("repo.root", "../..")).resolve("run");
            try (Stream<Path> files = Files.walk(run)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String name = run.relativize(p).toString();
                    if (name.isEmpty() || name.equals("wak.dic") || name.matches("(conf/thread|data|log|work|tools|start\\.sh)(/.*)?")) {
                        continue;
                    }
                    Path target = work.resolve(name);
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(p, target);
                    }
                }
            }
            Files.writeString(work.resolve("wak.dic"), Files.readString(run.resolve("wak.dic"))
                    .replace("jdbc:oracle-standin:hsql://localhost:9001/main", "jdbc:oracle-standin:mem:wak;sql.syntax_ora=true")
                    .replace("http = 8080", "http = " + HTTP_PORT)
                    .replace("../stubs/web", Paths.get(System.getProperty("repo.root"), "stubs/web").toString())
                    + "ManageableBeans {\n  counter = com.tellelor.thread.CountingBean\n}\n"
                    + "ExtensionInstaller {\n  Plain = com.tellelor.wak.ProcessesTest$Installer {\n    Option = fast\n  }\n  Broken = no.such.Installer\n}\n"
                    + "DefaultExtensionInstaller = plain\n");
            Global.RESOURCE_DIR = "./";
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
     * Runs the statements on a connection of the program's data source.
     */
    public static void execute(String... statements) throws Exception {
        try (Connection cn = connection()) {
            for (String sql : statements) {
                cn.createStatement().execute(sql);
            }
        }
    }

    /**
     * The program's manager, started once for all tests (its web server serves web/ on
     * HTTP_PORT).
     */
    public static synchronized ThreadManager manager() throws Exception {
        if (manager == null) {
            workDir();
            manager = new ThreadManager(WakConfig.getInstance().getConfig());
            manager.start();
            Path actionLog = Paths.get("log/general/action.log");
            await(() -> {
                try {
                    return Files.exists(actionLog) && Files.readString(actionLog).contains("Thread manager started");
                } catch (java.io.IOException ex) {
                    return false;
                }
            }, 30000);
        }
        return manager;
    }

    /**
     * Loads a job the way the manager loads a .thread file (not started: StartupType 2), from
     * the file conf/jobs/&lt;id&gt;.thread whose Parameter node holds parameters (its log goes
     * to log/&lt;id&gt;/).
     */
    public static ManageableThread loadJob(String id, String className, String parameters) throws Exception {
        workDir();
        manager();
        Path file = Paths.get("conf/jobs/" + id + ".thread");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "ThreadName = " + id + "\nClassName = " + className + "\nStartupType = 2\nSchedule = 0 0 0 1 1 ? 2099\n"
                + "Parameter {\n\tLogDir = log/" + id + "\n" + parameters + "\n}\n");
        ManageableThread old = manager.getThread(id);
        if (old != null) {
            manager.removeThread(old);
        }
        return manager.loadThread(id, id, className, "2", new Dictionary(file.toFile()));
    }

    /**
     * The body of a GET of the test web server's path, in a new session.
     */
    public static String get(String path) throws Exception {
        manager();
        java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder().version(java.net.http.HttpClient.Version.HTTP_1_1).build();
        return client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + HTTP_PORT + path)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * A client whose session is logged in as the user, by a one-time token.
     */
    public static java.net.http.HttpClient login(int userId) throws Exception {
        manager();
        java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder().version(java.net.http.HttpClient.Version.HTTP_1_1)
                .cookieHandler(new java.net.CookieManager()).build();
        send(client, "/example/orders.jsp?output=json&wakToken=" + com.tellelor.wak.mgr.AuthenticatorManager.getInstance().generateUserToken(userId));
        return client;
    }

    /**
     * A GET of the path, or a POST of the form's names and values when there are any.
     */
    public static java.net.http.HttpResponse<String> send(java.net.http.HttpClient client, String path, String... form) throws Exception {
        java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + HTTP_PORT + path));
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(java.net.URLEncoder.encode(form[i], "UTF-8")).append('=').append(java.net.URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(java.net.http.HttpRequest.BodyPublishers.ofString(body.toString()));
        }
        return client.send(request.build(), java.net.http.HttpResponse.BodyHandlers.ofString());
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

/*
 * Integration tests that drive the shared ThreadManager from TestSupport through its services.
 * They cover serving a JSP written into the web folder, running database-scheduled tasks that
 * fetch pages and mail them through a local GreenMail server, and starting and stopping jobs with
 * numeric commands. They also check that configured beans are managed and then destroyed. The
 * manager and the database outlive each test, so tests undo their changes in finally blocks: tasks
 * are set to status 0, the servers are stopped, and the manager's static instance is put back. The
 * helpers status and subject wrap checked exceptions so they can run inside lambdas and streams.
 */
package com.tellelor.thread;

import static com.tellelor.TestSupport.await;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;
import com.tellelor.TestSupport;
import com.tellelor.dictionary.Dictionary;
import com.tellelor.wak.WakConfig;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManagerServicesTest {
    static ThreadManager manager;

    @BeforeAll
    static void start() throws Exception {
        manager = TestSupport.manager();
    }

    /**
     * Reads the body of a path on the manager's HTTP port on loopback, decoded as UTF-8;
     * URL.openStream throws on an HTTP error status, so a failed request fails the test instead of
     * returning an error page.
     */
    static String get(String path) throws Exception {
        try (java.io.InputStream in = new URL("http://127.0.0.1:" + TestSupport.HTTP_PORT + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void servesAJspOfTheContext() throws Exception {
        // The file is written relative to the working directory into web, the served context;
        // "sum=42" only appears if the JSP is compiled and the expression 6 * 7 is evaluated, so a
        // plain file serve would fail.
        Files.writeString(Paths.get("web/probe.jsp"), "<%@ page contentType=\"text/plain\" %>sum=<%= 6 * 7 %>");
        assertTrue(get("/probe.jsp").contains("sum=42"));
    }

    @Test
    void runsTheTasksOfADueScheduleAndMailsTheirPagesWithInlinedCss() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(TestSupport.SMTP_PORT, "127.0.0.1", "smtp"));
        smtp.setUser("wak", "wak");
        smtp.start();
        // Port 0 lets the system pick a free port, which is read back through
        // remote.getAddress().getPort() when the task rows are built.
        HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        remote.createContext("/remote", exchange -> {
            // Both .big and b match the one element, so after inlining it must carry
            // font-size:20px;color:blue; in stylesheet order, as asserted below.
            byte[] page = "<html><head><style>.big { font-size: 20px } b { color: blue }</style></head><body><b class='big'>Remote figures</b></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        remote.start();
        // The local page mixes a style block with an inline style; the expected
        // color:red;margin:0; shows the block rule placed before the element's own style.
        Files.writeString(Paths.get("web/task-report.html"), "<html><head><style>p { color: red }</style></head><body><p style='margin:0'>Local figures</p></body></html>");
        Files.writeString(Paths.get("web/task-echo.jsp"), "<p>q=<%= request.getParameter(\"q\") %></p>");
        try (Connection cn = TestSupport.connection()) {
            // Users 102 and 103 share group 8, so task 2, which notifies group 8, must mail
            // exactly bob and cid.
            cn.createStatement().execute("insert into adm_user (user_id, user_name, email, group_id) values (101, 'ann', 'ann@localhost', 7)");
            cn.createStatement().execute("insert into adm_user (user_id, user_name, email, group_id) values (102, 'bob', 'bob@localhost', 8)");
            cn.createStatement().execute("insert into adm_user (user_id, user_name, email, group_id) values (103, 'cid', 'cid@localhost', 8)");
            // Schedule 1 fires every second; schedule 2 names a single instant in a far-off year,
            // so task 6 never becomes due during the test.
            cn.createStatement().execute("insert into schedule values (1, '* * * * * ?')");
            cn.createStatement().execute("insert into schedule values (2, '0 0 0 1 1 ? 2099')");
            String insert = "insert into scheduled_task (task_id, schedule_id, status, url, local, user_id, notify_subject, notify_header, notify_footer, notify_group, notify_user, notify_email) values ";
            // Task 1 is local, and its subject template @{1+1} must evaluate to "Local 2"; it
            // mails notify_email and user 101, expected in the order boss then ann, with the
            // header before and the footer after the page.
            cn.createStatement().execute(insert + "(1, 1, 1, 'http://localhost:" + TestSupport.HTTP_PORT + "/task-report.html', 1, 101, 'Local @{1+1}', '<h1>Hello</h1>', '<i>Bye</i>', null, '101', 'boss@localhost')");
            cn.createStatement().execute(insert + "(2, 1, 1, 'http://127.0.0.1:" + remote.getAddress().getPort() + "/remote', 0, null, 'Remote', null, null, '8', null, null)");
            // Port 1 refuses connections, so task 3 must end with status 9, while task 4 fetches
            // fine but has an unparseable recipient and must end with status 8.
            cn.createStatement().execute(insert + "(3, 1, 1, 'http://127.0.0.1:1/nothing', 0, null, 'Unreachable', null, null, null, null, 'boss@localhost')");
            cn.createStatement().execute(insert + "(4, 1, 1, 'http://127.0.0.1:" + remote.getAddress().getPort() + "/remote', 0, null, 'Bad recipient', null, null, null, null, 'not an address')");
            // Task 5 has status 0 and must never run, so its last_exe_status stays null, as does
            // that of task 6, which is never due.
            cn.createStatement().execute(insert + "(5, 1, 0, 'http://127.0.0.1:1/inactive', 0, null, 'Inactive', null, null, null, null, 'boss@localhost')");
            cn.createStatement().execute(insert + "(6, 2, 1, 'http://127.0.0.1:1/later', 0, null, 'Not due', null, null, null, null, 'boss@localhost')");
            // The encoded %26 must reach the JSP inside one parameter value, a&b, instead of
            // splitting the query; the mailed body then shows it as a&amp;b.
            cn.createStatement().execute(insert + "(7, 1, 1, 'https://localhost/task-echo.jsp?q=a%26b', 1, 101, 'Https', null, null, null, null, 'boss@localhost')");
        }
        try {
            // Polls up to 60 seconds until every task expected to run has recorded a status; tasks
            // 5 and 6 are left out because they never get one.
            assertTrue(await(() -> status(1) != null && status(2) != null && status(3) != null && status(4) != null && status(7) != null, 60000), "tasks ran");
            assertEquals(0, status(1));
            assertEquals(0, status(2));
            assertEquals(9, status(3));
            assertEquals(8, status(4));
            assertNull(status(5));
            assertNull(status(6));

            // findFirst().get() throws if no mail with that subject arrived, which fails the test
            // with NoSuchElementException.
            MimeMessage local = Arrays.stream(smtp.getReceivedMessages()).filter(m -> subject(m).equals("Local 2")).findFirst().get();
            assertEquals("[boss@localhost, ann@localhost]", Arrays.toString(local.getAllRecipients()));
            String body = GreenMailUtil.getBody(local);
            assertTrue(body.startsWith("<h1>Hello</h1>"), body);
            assertTrue(body.contains("<p style=\"color:red;margin:0;\">Local figures</p>"), body);
            // Once rules are inlined, the style block must be dropped from the mailed page.
            assertFalse(body.contains("<style>"), body);
            assertTrue(body.endsWith("<i>Bye</i>"), body);

            MimeMessage remoteMail = Arrays.stream(smtp.getReceivedMessages()).filter(m -> subject(m).equals("Remote")).findFirst().get();
            assertEquals("[bob@localhost, cid@localhost]", Arrays.toString(remoteMail.getAllRecipients()));
            assertTrue(GreenMailUtil.getBody(remoteMail).contains("style=\"font-size:20px;color:blue;\""), GreenMailUtil.getBody(remoteMail));
            MimeMessage https = Arrays.stream(smtp.getReceivedMessages()).filter(m -> subject(m).equals("Https")).findFirst().get();
            assertTrue(GreenMailUtil.getBody(https).contains("q=a&amp;b"), "an https task is fetched locally with its query as sent: " + GreenMailUtil.getBody(https));
        } finally {
            try (Connection cn = TestSupport.connection()) {
                // Status 0 keeps the every-second schedule from running these tasks again and
                // sending mail during later tests.
                cn.createStatement().execute("update scheduled_task set status = 0");
            }
            remote.stop(0);
            smtp.stop();
        }
    }

    /**
     * Returns null while the task has no recorded status; getInt gives 0 for SQL NULL, so wasNull
     * is what tells "never ran" apart from the success code 0.
     */
    static Integer status(int taskId) {
        try (Connection cn = TestSupport.connection();
                ResultSet rs = cn.createStatement().executeQuery("select last_exe_status from scheduled_task where task_id = " + taskId)) {
            rs.next();
            int status = rs.getInt(1);
            return rs.wasNull() ? null : status;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Wraps the checked exception of getSubject so the call fits in a stream filter.
     */
    static String subject(MimeMessage message) {
        try {
            return message.getSubject();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Test
    void startsAndStopsAThreadThroughCommands() throws Exception {
        ManageableThread job = TestSupport.loadJob("commanded", CountingThread.class.getName(), "");
        // An every-second schedule, applied by fillSchedule, makes the job run sessions as soon as
        // it is started.
        job.getConfig().setString("Schedule", "* * * * * ?");
        job.fillSchedule();
        assertFalse(manager.isStarted(job));
        // Command 1 starts the job and command 2 stops it; the pair is repeated to show that a
        // stopped job can be started again.
        manager.addCommand("commanded", 1);
        assertTrue(await(() -> CountingThread.sessions("commanded") > 0, 20000));
        assertTrue(manager.isStarted(job));
        manager.addCommand("commanded", 2);
        assertTrue(await(() -> !manager.isStarted(job), 20000));
        manager.addCommand("commanded", 1);
        assertTrue(await(() -> manager.isStarted(job), 20000));
        manager.addCommand("commanded", 2);
        assertTrue(await(() -> !manager.isStarted(job), 20000));
        assertTrue(manager.getActionLogContent().contains("Sent stop signal to commanded"));
    }

    @Test
    void noCommandIsLostWhenTheyFollowEachOtherQuickly() throws Exception {
        ManageableThread job = TestSupport.loadJob("toggled", CountingThread.class.getName(), "");
        // Even steps send start and odd steps stop, and each must take effect within 5 seconds
        // before the next one is sent, so a dropped command fails at its own index.
        for (int i = 0; i < 100; i++) {
            boolean start = i % 2 == 0;
            manager.addCommand("toggled", start ? 1 : 2);
            assertTrue(await(() -> manager.isStarted(job) == start, 5000), "command " + i);
        }
    }

    @Test
    void repeatedCommandsCollapse() throws Exception {
        TestSupport.loadJob("collapsed", CountingThread.class.getName(), "");
        // The worker is built directly and filled before start, so all five commands are queued at
        // once; the log must then show one stop and one start, not five signals.
        CommandProcessorWorker worker = new CommandProcessorWorker("collapsed", manager, new HashMap<>());
        for (int command : new int[]{2, 2, 2, 1, 1}) {
            worker.addCommand(command);
        }
        worker.start();
        // Waits up to 20 seconds, relying on the worker ending once its queue is drained.
        worker.join(20000);
        String log = manager.getActionLogContent();
        // The action log keeps entries from every test, so the job name is unique to this test;
        // with limit -1 split keeps trailing empty pieces, so the piece count minus one is the
        // number of matches.
        assertEquals(1, log.split("Sent stop signal to collapsed", -1).length - 1, log);
        assertEquals(1, log.split("Sent start signal to collapsed", -1).length - 1, log);
        // Stops the job so it does not keep running into later tests.
        manager.addCommand("collapsed", 2);
    }

    @Test
    void managesTheConfiguredBeansAndDestroysThemOnClose() throws Exception {
        // The bean must be the same object whether looked up by class or by the name counter, and
        // must hold the manager that created it.
        CountingBean bean = manager.getManageableBean(CountingBean.class);
        assertSame(bean, manager.getManageableBean("counter"));
        assertSame(manager, bean.manager);
        int managed = CountingBean.MANAGED.get();
        // MANAGED must grow after the snapshot, showing the manager keeps calling the bean while
        // running.
        assertTrue(await(() -> CountingBean.MANAGED.get() > managed, 20000));

        // The second manager reads the same wak.dic but without its WebServer section and with
        // another thread folder, so it does not compete with the shared manager for those.
        Dictionary config = new Dictionary(Paths.get("wak.dic").toFile());
        config.removeChild(config.getChild("WebServer"));
        config.setString("ThreadConfigFolder", "conf/thread-other");
        ThreadManager other = new ThreadManager(config);
        int destroyed = CountingBean.DESTROYED.get();
        other.start();
        try {
            assertTrue(await(() -> other.getManageableBean("counter") != null, 20000));
        } finally {
            // The stop sequence is: raise the flag, wake any threads waiting on the manager, then
            // join for up to 30 seconds.
            other.turnOnStopFlag();
            other.notifyAllRelatedThread();
            other.join(30000);
            // Puts the shared manager back into ThreadManager's static instance field through
            // reflection, so later tests see it again even if the second manager replaced it.
            Field instance = ThreadManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, manager);
        }
        // Closing the second manager must destroy its bean exactly once.
        assertEquals(destroyed + 1, CountingBean.DESTROYED.get());
    }
}

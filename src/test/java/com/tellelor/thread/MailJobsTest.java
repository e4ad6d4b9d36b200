/*
 * Integration tests for MailSender, MailAlerter, MailNotifier and SMSNotifier against a GreenMail
 * SMTP server. @BeforeAll writes conf/NotificationHelper.dic with a "shipped" template whose Mail
 * and SMS parts fill @{row[i]} from the columns of the event query. @BeforeEach empties the
 * mailboxes and mail_out_queue, so each test counts from zero. Queue rows are inserted directly,
 * each job runs a session, and the test checks the received messages and the queue columns.
 */
package com.tellelor.thread;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.tellelor.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MailJobsTest {
    static GreenMail smtp;

    @BeforeAll
    static void startSmtp() throws Exception {
        TestSupport.workDir();
        smtp = new GreenMail(new ServerSetup(TestSupport.SMTP_PORT, "127.0.0.1", "smtp"));
        smtp.setUser("wak", "wak");
        smtp.start();
        Files.createDirectories(Paths.get("conf"));
        // row[0], row[1] and row[2] are the order id, email and mobile columns, in the order the
        // event queries select them.
        Files.writeString(Paths.get("conf/NotificationHelper.dic"), "Template {\n  Notifier {\n    shipped {\n"
                + "      Mail {\n        Sender = shop@localhost\n        Recipient = @{row[1]}\n        Subject = Order @{row[0]} shipped\n"
                + "        ContentType = text/plain; charset=UTF-8\n        Content = Your order @{row[0]} left the store.\n      }\n"
                + "      SMS {\n        Sender = SHOP\n        Recipient = @{row[2]}\n        Content = Order @{row[0]} shipped\n      }\n"
                + "    }\n  }\n}\n");
    }

    @AfterAll
    static void stopSmtp() {
        smtp.stop();
    }

    @BeforeEach
    void emptyQueue() throws Exception {
        smtp.purgeEmailFromAllMailboxes();
        try (Connection cn = TestSupport.connection()) {
            cn.createStatement().execute("delete from mail_out_queue");
        }
    }

    /**
     * Queues one message; expected_time says when it is due, and a null lastTry means it was never
     * tried.
     */
    static void queue(Connection cn, int id, String recipient, Timestamp expected, Timestamp lastTry) throws Exception {
        try (PreparedStatement ps = cn.prepareStatement("insert into mail_out_queue (message_id, sender, recipient, subject, content_type, content, expected_time, last_try_time) values (?,?,?,?,?,?,?,?)")) {
            ps.setInt(1, id);
            ps.setString(2, "app@localhost");
            ps.setString(3, recipient);
            ps.setString(4, "Mail " + id);
            ps.setString(5, "text/plain; charset=UTF-8");
            ps.setString(6, "Body " + id);
            ps.setTimestamp(7, expected);
            ps.setTimestamp(8, lastTry);
            ps.executeUpdate();
        }
    }

    /**
     * A negative argument gives a future time: ago(-3600) is one hour ahead.
     */
    static Timestamp ago(long seconds) {
        return new Timestamp(System.currentTimeMillis() - seconds * 1000);
    }

    static ManageableThread mailSender() throws Exception {
        return TestSupport.loadJob("mail-sender", MailSender.class.getName(), "ExpireDuration = 2\nTimeoutDuration = 300");
    }

    @Test
    void mailSenderDeliversTheDueMailsAndMarksThemSent() throws Exception {
        // With ExpireDuration 2 and TimeoutDuration 300 only messages 1 and 6 go out. Message 2 is
        // in the future, 3 is only 2 seconds old, 4 is three days old, and 5 was tried 60 seconds
        // ago while 6 was tried 600 seconds ago.
        try (Connection cn = TestSupport.connection()) {
            queue(cn, 1, "due@localhost", ago(60), null);
            queue(cn, 2, "future@localhost", ago(-3600), null);
            queue(cn, 3, "tooyoung@localhost", ago(2), null);
            queue(cn, 4, "expired@localhost", ago(3 * 86400), null);
            queue(cn, 5, "triedlately@localhost", ago(3600), ago(60));
            queue(cn, 6, "triedlong@localhost", ago(3600), ago(600));
        }
        ManageableThread job = mailSender();
        assertTrue(job.session(), job.getLogContent());
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals("Mail 1", received[0].getSubject());
        assertEquals("Body 1", GreenMailUtil.getBody(received[0]).trim());
        assertEquals("triedlong@localhost", received[1].getAllRecipients()[0].toString());
        try (Connection cn = TestSupport.connection();
                ResultSet rs = cn.createStatement().executeQuery("select message_id from mail_out_queue where sent_time is not null order by 1")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertTrue(rs.next());
            assertEquals(6, rs.getInt(1));
            assertFalse(rs.next());
        }
        // A second session sends nothing more, because the sent messages now have sent_time set.
        assertTrue(job.session());
        assertEquals(2, smtp.getReceivedMessages().length);
    }

    @Test
    void aFailedSendIsRetriedOnlyAfterTheTimeout() throws Exception {
        try (Connection cn = TestSupport.connection()) {
            // An invalid recipient fails the session but stamps last_try_time. The next session
            // skips the message within the timeout, so the log shows one attempt and that session
            // succeeds.
            queue(cn, 7, "bad address", ago(60), null);
        }
        ManageableThread job = mailSender();
        assertFalse(job.session());
        try (Connection cn = TestSupport.connection();
                ResultSet rs = cn.createStatement().executeQuery("select count(*) from mail_out_queue where last_try_time is not null and sent_time is null")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
        assertTrue(job.session());
        assertFalse(job.getLogContent().matches("(?s).*Sending mail 7 to bad address.*Sending mail 7 to bad address.*"), job.getLogContent());
    }

    @Test
    void mailAlerterMailsTheAlertsOfFailingThreadsPerReleaseInterval() throws Exception {
        // AlertByMail with a script that throws: two failed sessions leave two alerts in
        // log/general/alert.log.
        ManageableThread failing = TestSupport.loadJob("failing", JavaCommander.class.getName(), "AlertByMail = true\nScript = throw 'disk full'");
        assertFalse(failing.session());
        assertFalse(failing.session());
        Path alertLog = Paths.get("log/general/alert.log");
        assertTrue(Files.readString(alertLog).contains("disk full"));

        // Two recipients separated by ";" give two received messages. $ThreadName is the alerter's
        // own name and $ShortAlert the first alert. Level9 sets a release interval of 3600.
        ManageableThread alerter = TestSupport.loadJob("alerter", MailAlerter.class.getName(),
                "Recipient = ops@localhost;oncall@localhost\nSubjectFormat = [$ThreadName] $ShortAlert\nBackupDir = alert-sent\nDraftDir = alert-draft\n"
                        + "BackupStyle = Directly\nReleaseInterval {\n  Level9 = 3600\n}");
        assertTrue(alerter.session(), alerter.getLogContent());
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(2, received.length);
        assertTrue(received[0].getSubject().startsWith("[alerter] failing: Error occured: "), received[0].getSubject());
        // With two alerts, the subject shows the first one and "(and 1 more alert)".
        assertTrue(received[0].getSubject().endsWith("(and 1 more alert)"), received[0].getSubject());
        String body = GreenMailUtil.getBody(received[0]);
        assertTrue(body.contains("<td rowspan=\"1\" valign=\"top\">failing</td>"), body);
        // The HTML body groups alerts by thread: one row for "failing" with a count of 2.
        assertTrue(body.contains("<td align=\"right\">2</td>"), body);
        assertFalse(Files.exists(alertLog) && Files.size(alertLog) > 0);
        assertEquals(0, Paths.get("alert-draft").toFile().list().length);
        // The alert log is drained into a draft, and the draft is moved to BackupDir once it is
        // sent.
        assertEquals(1, Paths.get("alert-sent").toFile().list().length);

        assertFalse(failing.session());
        assertTrue(alerter.session());
        // The new failure falls within Level9's interval, so nothing is sent and the alert stays
        // in the log.
        assertEquals(2, smtp.getReceivedMessages().length, "held back until Level9's interval has passed");
        assertTrue(Files.size(alertLog) > 0, "the new alert waits in the log");

        // A hand-made draft record with only a time and a thread name, separated by the manager's
        // EOF symbol and closed by its EOR symbol.
        java.io.ByteArrayOutputStream draft = new java.io.ByteArrayOutputStream();
        draft.writeBytes("17/12 10:00".getBytes());
        draft.writeBytes(TestSupport.manager().getEOFSymbol());
        draft.writeBytes("failing".getBytes());
        draft.writeBytes(TestSupport.manager().getEORSymbol());
        Files.createDirectories(Paths.get("alert-draft-short"));
        Files.write(Paths.get("alert-draft-short/alert.log.1"), draft.toByteArray());
        ManageableThread shortAlerter = TestSupport.loadJob("alerter-short", MailAlerter.class.getName(),
                "Recipient = ops@localhost\nSubjectFormat = $ShortAlert\nBackupDir = alert-sent-short\nDraftDir = alert-draft-short\nBackupStyle = Directly");
        assertTrue(shortAlerter.session(), shortAlerter.getLogContent());
        // The draft is consumed even though its record has no description field.
        assertEquals(0, Paths.get("alert-draft-short").toFile().list().length, "a draft whose records lack the description is sent too");
    }

    @Test
    void eventNotifiersQueueAMailThatMailSenderDeliversAndAnSms() throws Exception {
        try (Connection cn = TestSupport.connection()) {
            cn.createStatement().execute("create table shipment (order_id number(10), email varchar2(100), mobile varchar2(20), shipped_at timestamp)");
            try (PreparedStatement ps = cn.prepareStatement("insert into shipment values (?,?,?,?)")) {
                ps.setInt(1, 42);
                ps.setString(2, "buyer@localhost");
                ps.setString(3, "+100200300");
                ps.setTimestamp(4, ago(60));
                ps.executeUpdate();
                ps.setInt(1, 41);
                // Order 41 reuses the email and mobile bound for 42 but was shipped a year ago,
                // outside the first run's window.
                ps.setTimestamp(4, ago(365L * 86400));
                ps.executeUpdate();
            }
        }
        // beginCutoffTime and endCutoffTime are put into the query as timestamps, so each run
        // selects only the events between them.
        String query = "ProcessorList {\n  shipped {\n    QueryEventSql = select order_id, email, mobile from shipment"
                + " where shipped_at >= timestamp '@{new java.sql.Timestamp(beginCutoffTime)}'"
                + " and shipped_at < timestamp '@{new java.sql.Timestamp(endCutoffTime)}'\n  }\n}";
        ManageableThread mails = TestSupport.loadJob("events-mail", EventProcessThread.class.getName(), "ProcessorClass = " + MailNotifier.class.getName() + "\n" + query);
        assertTrue(mails.session(), mails.getLogContent());
        ManageableThread sms = TestSupport.loadJob("events-sms", EventProcessThread.class.getName(), "ProcessorClass = " + SMSNotifier.class.getName() + "\n" + query);
        // Both jobs share the "shipped" cutoff file; without deleting it, the SMS job would start
        // after the cutoff the mail job just saved and miss order 42.
        Files.deleteIfExists(Paths.get("event/shipped.cutofftime"));
        assertTrue(sms.session(), sms.getLogContent());

        try (Connection cn = TestSupport.connection()) {
            try (ResultSet rs = cn.createStatement().executeQuery("select recipient, subject, content from mail_out_queue")) {
                assertTrue(rs.next());
                assertEquals("buyer@localhost", rs.getString(1));
                assertEquals("Order 42 shipped", rs.getString(2));
                assertFalse(rs.next());
            }
            try (ResultSet rs = cn.createStatement().executeQuery("select recipient, content from sms_out_queue")) {
                assertTrue(rs.next());
                assertEquals("+100200300", rs.getString(1));
                assertEquals("Order 42 shipped", rs.getString(2));
                assertFalse(rs.next());
            }
            // Moves the queued mail one minute (1/1440 of a day) earlier so MailSender takes it as
            // due, not too young.
            cn.createStatement().execute("update mail_out_queue set expected_time = expected_time - 1/1440");
        }
        assertTrue(mailSender().session());
        assertEquals(1, smtp.getReceivedMessages().length);
        assertEquals("Your order 42 left the store.", GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).trim());

        // The cutoff file holds epoch milliseconds from this run. The next mail session starts
        // after it and does not queue order 42 again.
        long cutoff = Long.parseLong(Files.readString(Paths.get("event/shipped.cutofftime")));
        assertTrue(System.currentTimeMillis() - cutoff < 60000);
        assertTrue(mails.session());
        try (Connection cn = TestSupport.connection(); ResultSet rs = cn.createStatement().executeQuery("select count(*) from mail_out_queue")) {
            rs.next();
            assertEquals(1, rs.getInt(1), "an event before the cut-off is not notified again");
        }

        // No time window and descending order: order 42 comes first, then 41, whose 4001-character
        // recipient does not fit the queue column.
        ManageableThread failing = TestSupport.loadJob("events-failing", EventProcessThread.class.getName(), "ProcessorClass = " + MailNotifier.class.getName()
                + "\nProcessorList {\n  shipped {\n    QueryEventSql = select order_id, case when order_id = 41 then rpad('x', 4001, 'x') else email end, mobile"
                + " from shipment order by order_id desc\n  }\n}");
        Files.deleteIfExists(Paths.get("event/shipped.cutofftime"));
        failing.session();
        assertTrue(failing.getLogContent().contains("Error occurred: data exception: string data, right truncation"), "the second event's recipient does not fit");
        try (Connection cn = TestSupport.connection(); ResultSet rs = cn.createStatement().executeQuery("select count(*) from mail_out_queue")) {
            rs.next();
            // Order 42's mail from this failed session is gone as well, so the session's inserts
            // are not kept when a later event fails.
            assertEquals(1, rs.getInt(1), "the first event of the failed session is not kept");
        }
    }
}

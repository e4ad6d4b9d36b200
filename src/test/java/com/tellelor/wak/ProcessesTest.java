/*
 * Drives processes of the example order form and of generated dictionaries through HTTP requests,
 * then checks the database rows, the audit log tables and the mails caught by an in-process
 * GreenMail SMTP server. @BeforeAll creates the scratch tables kind_log, kind_head and kind_item
 * and writes test/kinds.dic. Its Process sections Sql, Loop, Check, Notify and Items each exercise
 * one group of process kinds, chosen per request by the wakProcess parameter. query() returns rows
 * as lists of strings, so assertions compare text. failure() pulls the message out of a refused
 * response, while a process that succeeds answers with a 302 redirect.
 */
package com.tellelor.wak;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.tellelor.TestSupport;
import com.tellelor.dictionary.Configurable;
import com.tellelor.dictionary.Dictionary;
import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.sql.Database;
import com.tellelor.wak.mgr.ExtensionInstaller;
import com.tellelor.wak.mgr.ExtensionInstallerManager;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProcessesTest {
    static GreenMail smtp;
    static HttpClient ann;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.manager();
        // The SMTP listener runs on loopback at TestSupport.SMTP_PORT and must be started before
        // any process sends mail.
        smtp = new GreenMail(new ServerSetup(TestSupport.SMTP_PORT, "127.0.0.1", "smtp"));
        smtp.setUser("wak", "wak");
        smtp.start();
        // The client logged in as user 1, used by most submissions below.
        ann = TestSupport.login(1);
        // Empties the mail queue so the queue queries later see only this run's rows, then creates
        // the scratch tables the kinds.dic processes write to.
        TestSupport.execute("delete from mail_out_queue", "create table kind_log (step varchar2(50), n number(5))", "create table kind_head (id number(5) primary key, name varchar2(50))",
                "create table kind_item (head_id number(5), val varchar2(50), kind varchar2(10) default 'form')");
        Files.createDirectories(Paths.get("test"));
        // Field declares the grid ITEMS whose VAL column is posted as ITEMS.VAL. Sql runs
        // SQLSCRIPT, BATCHUPDATE, BATCHSCRIPT and a PLSQL statement with a replacement. Loop
        // counts n to 3 and then branches on SQL and on a script. Check validates parameters.
        // Notify mails. Items updates kind_head together with its detail rows.
        Files.writeString(Paths.get("test/kinds.dic"), String.join("\n",
                "Field {", " Grid = ITEMS {", "  Column = VAL", " }", "}",
                "Process {",
                " Sql {",
                "  SQLSCRIPT = <<END", "insert into kind_log values ('sqlscript', 1);", "insert into kind_log values ('sqlscript', 2);", "END",
                "  BATCHUPDATE {", "   Declare {", "    Row = insert into kind_log values ('?', ?)", "   }",
                "   Data {", "    Row = batch\t3", "    Row = batch\t4", "   }", "  }",
                "  BATCHSCRIPT {", "   Declare {", "    Row = insert into kind_log values ('?', $applicationId$)", "   }",
                "   Data {", "    Row = batchscript", "   }", "  }",
                "  PLSQL = insert into kind_log values ('$STEP$', 5) {", "   Replacement {", "    STEP = step", "   }", "  }",
                " }",
                " Loop {",
                "  SCRIPT = parameters.put('n', '0')",
                "  WHILE = parameters.get('n') < 3 {", "   Process {",
                "    SCRIPT = parameters.put('n', String(Number(parameters.get('n')) + 1))",
                "    INSERT {", "     TableName = kind_log", "     NoLog = true", "     Column {", "      step = 'while'", "      n = n", "     }", "    }",
                "   }", "  }",
                "  IF {", "   SQLCondition = select 1 from kind_log where step = 'while' and n = 3",
                "   True {", "    INSERT {", "     TableName = kind_log", "     NoLog = true", "     Column {", "      step = 'sql-true'", "     }", "    }", "   }",
                "   False {", "    INSERT {", "     TableName = kind_log", "     NoLog = true", "     Column {", "      step = 'sql-false'", "     }", "    }", "   }",
                "  }",
                "  IF = parameters.get('n') > 5 {",
                "   True {", "    INSERT {", "     TableName = kind_log", "     NoLog = true", "     Column {", "      step = 'big'", "     }", "    }", "   }",
                "   False {", "    INSERT {", "     TableName = kind_log", "     NoLog = true", "     Column {", "      step = 'small'", "     }", "    }", "   }",
                "  }",
                " }",
                " Check {",
                "  VALIDATION {",
                "   Parameter {",
                "    CODE {", "     Mandatory = true", "     RegEx = [A-Z]{3}", "    }",
                "    QTY {", "     NumberFormat = #", "     GreaterThan = 0", "     SmallerOrEquals = MAX", "    }",
                "    KIND {", "     HardEquals = 'A'", "    }",
                "   }",
                "   SQL {", "    Open = select 1 from kind_log where step = 'open' {", "     Message = $CODE$ is not open", "    }", "   }",
                "  }",
                " }",
                " Notify {",
                "  NOTIFICATION {", "   Mail {", "    Sender = app@localhost", "    Recipient = user:bob; group:sales, boss@localhost",
                "    Subject = Hello $WHO$", "    Content = <p>Dear $WHO$</p>", "    ExpectedTime = $AT$", "    ReferenceId = $WHO$", "   }", "  }",
                " }",
                " Items {",
                "  UPDATE {", "   TableName = kind_head", "   NoLog = true", "   PrimaryKey {", "    id = ID", "   }", "   Column {", "    name = NAME", "   }",
                "   DetailData {", "    kind_item = ITEMS {", "     ForeignKey {", "      head_id = ID", "     }", "     Condition = kind <> 'keep'",
                "     Column {", "      val = 0", "     }", "    }", "   }",
                "  }",
                " }",
                "}", ""));
    }

    @AfterAll
    static void stop() {
        // Stops the SMTP server once every test has run.
        smtp.stop();
    }

    static List<List<String>> query(String sql, Object... args) throws Exception {
        // Binds args to the ? markers in order, from index 1. The connection and statement are
        // closed once the rows are converted.
        try (Connection cn = TestSupport.connection(); PreparedStatement stmt = cn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                stmt.setObject(i + 1, args[i]);
            }
            return Database.convertToVector(stmt.executeQuery());
        }
    }

    static List<String> row(String... values) {
        // Arrays.asList accepts null elements where List.of does not. Expected rows such as a null
        // error code or a null n depend on that.
        return Arrays.asList(values);
    }

    /**
     * The example's form submitted: mode, the order's fields, then its lines (id, product,
     * quantity, amount).
     */
    static HttpResponse<String> submit(String mode, String orderId, String customer, String ordered, String... lines) throws Exception {
        // Submits as the client logged in as user 1.
        return submit(ann, mode, orderId, customer, ordered, lines);
    }

    static HttpResponse<String> submit(HttpClient client, String mode, String orderId, String customer, String ordered, String... lines) throws Exception {
        // wakProcess is Update in update mode and Insert in any other mode. REGION, STATUS and
        // NOTE are fixed, so only the key, customer and date vary.
        List<String> form = new ArrayList<>(List.of("output", "form", "mode", mode, "wakProcess", mode.equals("update") ? "Update" : "Insert",
                "ORDER_ID", orderId, "CUSTOMER", customer, "REGION", "North", "ORDERED", ordered, "STATUS", "OPEN", "NOTE", "by test"));
        // Lines are read four values at a time (id, product, quantity, amount). A count that is
        // not a multiple of four throws an index error, and four empty strings post an empty line.
        for (int i = 0; i < lines.length; i += 4) {
            form.addAll(List.of("LINES.LINE_ID", lines[i], "LINES.PRODUCT", lines[i + 1], "LINES.QUANTITY", lines[i + 2], "LINES.AMOUNT", lines[i + 3]));
        }
        return TestSupport.send(client, "/example/orders.jsp", form.toArray(new String[0]));
    }

    static String failure(HttpResponse<String> response) {
        String body = response.body();
        int start = body.indexOf("<div class=\"failure\">");
        // 21 is the length of the opening failure div tag, so the result is the text up to the
        // next closing div. It is null when the page has no failure div.
        return start < 0 ? null : body.substring(start + 21, body.indexOf("</div>", start));
    }

    @Test
    void theExampleFormInsertsEditsAndRemovesAnOrderWithItsLines() throws Exception {
        // Remembers the highest log id so the audit queries below see only this test's entries.
        // nvl gives 0 on an empty log.
        String lastLog = query("select nvl(max(log_id), 0) from adm_log_header").get(0).get(0);
        String form = TestSupport.send(ann, "/example/orders.jsp?output=form&mode=insert").body();
        assertTrue(form.contains("<select id=\"REGION1\" name=\"REGION\"><option value=\"North\">North</option><option value=\"South\">South</option></select>"), form);
        assertTrue(form.contains("new LiveValidation(\"CUSTOMER1\")") && form.contains("name=\"LINES.PRODUCT\""), form);

        // Two real lines plus a fully empty one. Only two order_line rows must result, so the
        // empty line is ignored.
        HttpResponse<String> inserted = submit("insert", "", "Oak Hall", "01/12/2026", "", "Apple", "5", "10", "", "Pear", "2", "4", "", "", "", "");
        assertEquals(302, inserted.statusCode(), inserted.body());
        assertTrue(inserted.headers().firstValue("Location").get().endsWith("/example/orders.jsp"));
        List<String> order = query("select order_id, created_by, to_char(ordered, 'DD/MM/YYYY') from orders where customer = 'Oak Hall'").get(0);
        String id = order.get(0);
        assertEquals(row(id, "ann", "01/12/2026"), order);
        assertEquals(List.of(row("Apple", "5", "10.00"), row("Pear", "2", "4.00")), query("select product, quantity, amount from order_line where order_id = ? order by line_id", id));
        // The insert mails the group managers. The first received message is checked, and its
        // subject carries the new order id.
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("New order " + id + " of Oak Hall", mail.getSubject());
        assertEquals("ann@localhost", mail.getRecipients(Message.RecipientType.TO)[0].toString(), "the group managers");

        form = TestSupport.send(ann, "/example/orders.jsp?output=form&mode=update&ORDER_ID=" + id).body();
        assertTrue(form.contains("name=\"CUSTOMER\" value=\"Oak Hall\"") && form.contains("value=\"Pear\"") && form.contains("value=\"Update\""), form);
        String apple = query("select line_id from order_line where order_id = ? and product = 'Apple'", id).get(0).get(0);
        String pear = query("select line_id from order_line where order_id = ? and product = 'Pear'", id).get(0).get(0);
        // Apple keeps its key and new values, so it is updated. Pear keeps its key but has empty
        // fields, so it is removed. Plum has no key, so it is inserted.
        assertEquals(302, submit("update", id, "Oak Hall", "02/12/2026", apple, "Apple", "6", "12", pear, "", "", "", "", "Plum", "3", "9").statusCode());
        List<List<String>> lines = query("select line_id, product, quantity from order_line where order_id = ? order by line_id", id);
        assertEquals(2, lines.size(), "the emptied line is removed");
        assertEquals(row(apple, "Apple", "6"), lines.get(0), "a line with its key is updated");
        assertEquals(row("Plum", "3"), lines.get(1).subList(1, 3), "a line without key is added");
        assertEquals("ann", query("select modified_by from orders where order_id = ?", id).get(0).get(0));

        assertEquals(302, TestSupport.send(ann, "/example/orders.jsp?wakProcess=Delete&ORDER_ID=" + id).statusCode());
        // A single query checks that both the order and all its lines are gone.
        assertEquals(0, query("select 1 from orders where order_id = ? union all select 1 from order_line where order_id = ?", id, id).size());

        // Changes in change_id order. The update logs the order first, then the deletion, the
        // update and the insertion of lines. The delete removes the lines before the order.
        assertEquals(List.of(row("Insert", "I", "ORDERS"), row("Insert", "I", "ORDER_LINE"), row("Insert", "I", "ORDER_LINE"),
                row("Update", "U", "ORDERS"), row("Update", "D", "ORDER_LINE"), row("Update", "U", "ORDER_LINE"), row("Update", "I", "ORDER_LINE"),
                row("Delete", "D", "ORDER_LINE"), row("Delete", "D", "ORDER_LINE"), row("Delete", "D", "ORDERS")),
                query("select h.action_name, c.change_type, upper(c.table_name) from adm_log_change c join adm_log_header h on h.log_id = c.log_id"
                        + " where h.log_id > ? order by c.change_id", lastLog));
        List<String> update = query("select c.before_data, c.after_data, c.error_cd from adm_log_change c join adm_log_header h on h.log_id = c.log_id"
                + " where h.log_id > ? and h.action_name = 'Update' and c.table_name = 'orders'", lastLog).get(0);
        // The before and after data show the old and new ORDERED value, and a successful change
        // leaves error_cd null.
        assertTrue(update.get(0).contains("ORDERED=2026-12-01") && update.get(1).contains("ORDERED=2026-12-02") && update.get(2) == null, update.toString());
        assertEquals(List.of(row("ann", null)), query("select distinct s.user_name, s.error_cd from adm_session s join adm_log_header h on h.session_id = s.session_id where h.log_id > ?", lastLog));
        assertTrue(query("select 1 from adm_log_parameter p join adm_log_header h on h.log_id = p.log_id where h.log_id > ? and p.param_name = 'CUSTOMER' and p.param_value = 'Oak Hall'", lastLog).size() > 0);
    }

    @Test
    void aFailingValidationShowsItsMessageAndChangesNothing() throws Exception {
        String orders = query("select count(*) from orders").get(0).get(0);
        String lines = query("select count(*) from order_line").get(0).get(0);
        // An empty customer is refused, and the form is shown again with the posted values.
        HttpResponse<String> refused = submit("insert", "", "", "01/12/2026", "", "Apple", "1", "1");
        assertEquals("Customer is mandatory", failure(refused));
        assertTrue(refused.body().contains("name=\"NOTE\" value=\"by test\"") && refused.body().contains("value=\"Apple\""), "the form keeps what was entered");
        assertEquals("Ordered is not valid", failure(submit("insert", "", "Ash Inn", "31/02/2026")));
        assertEquals("The order date may not be in the future", failure(submit("insert", "", "Ash Inn", "01/01/2099")));
        // An order for the same customer on the same day is refused. The message names the
        // clashing customer and date.
        assertEquals("The customer has an order on that day already (Alder Foods,05/01/2026)", failure(submit("insert", "", "Alder Foods", "05/01/2026", "", "Fig", "1", "1")));
        // Updating order 7 onto the customer and day of another order is refused too.
        assertEquals("The customer has an order on that day already (Birch Market,20/01/2026)", failure(submit("update", "7", "Birch Market", "20/01/2026")),
                "another order with the same key");
        // Order 1 is not open, so its delete is refused.
        assertEquals("Only an open order can be removed", failure(TestSupport.send(ann, "/example/orders.jsp?wakProcess=Delete&ORDER_ID=1")));
        // None of the refused submissions changed the counts or order 7.
        assertEquals(row(orders, lines), row(query("select count(*) from orders").get(0).get(0), query("select count(*) from order_line").get(0).get(0)));
        assertEquals(row("Alder Foods", "08/04/2026"), query("select customer, to_char(ordered, 'DD/MM/YYYY') from orders where order_id = 7").get(0));
        assertTrue(query("select 1 from adm_session where error_cd = 'Only an open order can be removed'").size() > 0, "the failure is logged");
    }

    @Test
    void aProcessNeedsTheRightOfTheButtonThatLeadsToIt() throws Exception {
        assertEquals(302, submit("insert", "", "Rowan Deli", "03/03/2026", "", "Fig", "1", "2").statusCode());
        String id = query("select order_id from orders where customer = 'Rowan Deli'").get(0).get(0);
        String orders = query("select count(*) from orders").get(0).get(0);
        HttpClient bob = TestSupport.login(2);
        assertEquals("The right &#39;I&#39; on &#39;/example/orders&#39; is refused", failure(submit(bob, "insert", "", "Yew Bistro", "03/03/2026")));
        assertEquals("The right &#39;D&#39; on &#39;/example/orders&#39; is refused", failure(TestSupport.send(bob, "/example/orders.jsp?wakProcess=Delete&ORDER_ID=" + id)));
        // A new HttpClient carries no login session, so its request is refused the same way.
        assertEquals("The right &#39;D&#39; on &#39;/example/orders&#39; is refused", failure(TestSupport.send(HttpClient.newHttpClient(), "/example/orders.jsp?wakProcess=Delete&ORDER_ID=9")),
                "a user who is not logged in");
        assertEquals(orders, query("select count(*) from orders").get(0).get(0));
        // User 2 may still update, and the change is recorded under that user's name.
        assertEquals(302, submit(bob, "update", id, "Rowan Deli", "04/03/2026").statusCode());
        assertEquals("bob", query("select modified_by from orders where order_id = ?", id).get(0).get(0));
        // User 1 removes the order again.
        assertEquals(302, TestSupport.send(ann, "/example/orders.jsp?wakProcess=Delete&ORDER_ID=" + id).statusCode());
    }

    @Test
    void theSqlProcessKindsRunTheirStatements() throws Exception {
        TestSupport.execute("delete from kind_log");
        // step=it%27s arrives as it's, and the $STEP$ replacement must insert it with its quote
        // intact. Rows are sorted by n, then step: the batch rows supply both markers from
        // tab-separated data, and the BATCHSCRIPT row's $applicationId$ comes out as 1.
        assertEquals(302, TestSupport.send(ann, "/test/kinds.jsp?wakProcess=Sql&step=it%27s").statusCode());
        assertEquals(List.of(row("batchscript", "1"), row("sqlscript", "1"), row("sqlscript", "2"), row("batch", "3"), row("batch", "4"), row("it's", "5")),
                query("select step, n from kind_log order by n, step"));
    }

    @Test
    void theScriptProcessKindsDecideAndRepeat() throws Exception {
        TestSupport.execute("delete from kind_log");
        // WHILE runs three times, inserting n = 1, 2, 3. The SQL IF then finds the while row with
        // n = 3 and takes True, and since n = 3 is not above 5 the script IF takes False. nvl(n,
        // 9) sorts the rows without n last.
        assertEquals(302, TestSupport.send(ann, "/test/kinds.jsp?wakProcess=Loop").statusCode());
        assertEquals(List.of(row("while", "1"), row("while", "2"), row("while", "3"), row("sql-true", null), row("small", null)),
                query("select step, n from kind_log order by nvl(n, 9), step desc"));
    }

    @Test
    void validationRulesCheckPresenceFormatComparisonsAndSql() throws Exception {
        // The SQL rule Open needs a kind_log row whose step is open. Each URL below already
        // carries MAX=10 and KIND=A.
        TestSupport.execute("delete from kind_log", "insert into kind_log values ('open', 1)");
        String check = "/test/kinds.jsp?wakProcess=Check&MAX=10&KIND=A";
        // CODE is missing, so the mandatory check fails first.
        assertEquals("FTL-00002", failure(TestSupport.send(ann, check + "&QTY=1")));
        assertEquals("FTL-00004", failure(TestSupport.send(ann, check + "&CODE=AB1&QTY=1")), "RegEx");
        assertEquals("FTL-00004", failure(TestSupport.send(ann, check + "&CODE=ABC&QTY=x")), "NumberFormat");
        // A QTY of 0 fails GreaterThan 0, and 11 fails SmallerOrEquals against the MAX parameter
        // (10).
        assertEquals("FTL-00023", failure(TestSupport.send(ann, check + "&CODE=ABC&QTY=0")), "GreaterThan 0");
        assertEquals("FTL-00023", failure(TestSupport.send(ann, check + "&CODE=ABC&QTY=11")), "SmallerOrEquals the parameter MAX");
        // KIND is absent here, and HardEquals still refuses it.
        assertEquals("FTL-00023", failure(TestSupport.send(ann, "/test/kinds.jsp?wakProcess=Check&CODE=ABC&QTY=1&MAX=10")),
                "HardEquals is checked for an empty value too");
        // QTY=10 equals MAX and passes, so every rule holds and the process redirects.
        assertEquals(302, TestSupport.send(ann, check + "&CODE=ABC&QTY=10").statusCode());
        TestSupport.execute("delete from kind_log");
        // Without the open row, the SQL rule fails with its message, in which $CODE$ is replaced
        // by ABC.
        assertEquals("ABC is not open", failure(TestSupport.send(ann, check + "&CODE=ABC&QTY=10")));
    }

    @Test
    void aNotificationIsMailedNowOrQueuedForItsTime() throws Exception {
        smtp.purgeEmailFromAllMailboxes();
        TestSupport.execute("delete from mail_out_queue");
        // An empty AT means no expected time, so the mail goes out at once. Three messages are
        // awaited for the three resolved recipients.
        assertEquals(302, TestSupport.send(ann, "/test/kinds.jsp?wakProcess=Notify&WHO=Sam&AT=").statusCode());
        assertTrue(smtp.waitForIncomingEmail(5000, 3));
        assertEquals("Hello Sam", smtp.getReceivedMessages()[0].getSubject());
        // The user: and group: entries are resolved to addresses and listed before the plain
        // address.
        assertEquals(List.of("bob@localhost", "carl@localhost", "boss@localhost"),
                Arrays.stream(smtp.getReceivedMessages()[0].getRecipients(Message.RecipientType.TO)).map(Object::toString).toList(), "user:, group: and plain");
        // A mail sent at once is still recorded in mail_out_queue, with its sent_time set.
        assertNotNull(query("select sent_time from mail_out_queue where reference_id = 'Sam'").get(0).get(0));

        // A future expected time queues the mail without sending it. The recipients are stored
        // joined by commas, and the received count stays at 3.
        assertEquals(302, TestSupport.send(ann, "/test/kinds.jsp?wakProcess=Notify&WHO=Kim&AT=31/12/2099%2008:00:00").statusCode());
        assertEquals(List.of(row("bob@localhost,carl@localhost,boss@localhost", "Hello Kim", "<p>Dear Kim</p>", null, "2099-12-31 08:00:00")),
                query("select recipient, subject, content, sent_time, to_char(expected_time, 'YYYY-MM-DD HH24:MI:SS') from mail_out_queue where reference_id = 'Kim'"),
                "queued for MailSender: its body in CONTENT, not sent");
        assertEquals(3, smtp.getReceivedMessages().length);
    }

    @Test
    void detailRowsWithoutKeyAreReplacedWithinTheirCondition() throws Exception {
        TestSupport.execute("delete from kind_item", "delete from kind_head", "insert into kind_head values (1, 'one')",
                "insert into kind_item values (1, 'x', 'form')", "insert into kind_item values (1, 'y', 'keep')", "insert into kind_item values (2, 'z', 'form')");
        // Three ITEMS.VAL values are posted and the empty one is dropped. Head 1's rows matching
        // kind <> 'keep' are replaced: x goes, and a and b come in with the column default form,
        // while y (keep) and head 2's z stay.
        assertEquals(302, TestSupport.send(ann, "/test/kinds.jsp", "wakProcess", "Items", "ID", "1", "NAME", "uno", "ITEMS.VAL", "a", "ITEMS.VAL", "", "ITEMS.VAL", "b").statusCode());
        assertEquals(List.of(row("1", "a", "form"), row("1", "b", "form"), row("1", "y", "keep"), row("2", "z", "form")),
                query("select head_id, val, kind from kind_item order by head_id, val"));
        assertEquals("uno", query("select name from kind_head").get(0).get(0));
    }

    @Test
    void theFormBindsRequestValuesInItsListsAndFetchesNestedDetails() throws Exception {
        TestSupport.execute("delete from kind_item", "delete from kind_head", "insert into kind_head values (1, 'one')",
                "insert into kind_item values (1, 'x', 'it''s')", "insert into kind_item values (1, 'y', 'form')");
        // The combo's query uses $KIND$ from the request, and FETCH loads kind_head by ID together
        // with nested DetailData.
        Files.writeString(Paths.get("test/lists.dic"), String.join("\n", "Field {", " Combo = PICK {", "  Item {",
                "   Value = select val, val from kind_item where kind = '$KIND$' order by 1", "  }", " }", "}",
                "Process {", " Fetch {", "  FETCH {", "   TableName = kind_head", "   PrimaryKey {", "    id = ID", "   }", "   Column {", "    NAME = name", "   }",
                "   DetailData {", "    ITEMS {", "     TableName = kind_item", "     ForeignKey {", "      head_id = ID", "     }", "     Column {", "      VAL = val", "     }",
                "     DetailData {", "      Nolog = true", "     }", "    }", "   }", "  }", " }", "}", ""));
        HttpResponse<String> form = TestSupport.send(ann, "/test/lists.jsp?output=form&mode=update&ID=1&KIND=it%27s");
        assertEquals(200, form.statusCode(), form.body());
        // KIND=it's, quote included, must select only x, whose kind is it's. The form must answer
        // 200, not fail.
        assertTrue(form.body().contains("<select id=\"PICK1\" name=\"PICK\"><option value=\"x\">x</option></select>"), form.body());
    }

    /**
     * An installer class the tests expect to be named in the configuration. config keeps the
     * node's Option value, getInstallerData returns the name's bytes, and install, upgrade and
     * uninstall do nothing.
     */
    public static class Installer implements ExtensionInstaller, Configurable {
        String option;

        public void config(DictionaryNode node) {
            option = node.getString("Option");
        }

        public byte[] getInstallerData(String name) {
            return name.getBytes();
        }

        public void install(Action action, byte[] data, String path, boolean withServer) {
        }

        public void upgrade(String version, Action action, byte[] data, String path, boolean withServer) {
        }

        public void uninstall(Action action, String path, String options) {
        }
    }

    @Test
    void theExtensionInstallersOfTheConfigurationAreLoadedAndConfigured() throws Exception {
        ExtensionInstallerManager manager = ExtensionInstallerManager.getInstance();
        // The default installer is an instance of this class whose config received the node with
        // Option fast.
        assertEquals("fast", ((Installer) manager.getDefaultExtensionInstaller()).option, "wak.dic's installer, configured with its node");
        // The PLAIN name resolves to the same instance as the default.
        assertSame(manager.getDefaultExtensionInstaller(), manager.getExtensionInstaller("PLAIN"));
        // A configured class that fails to load is left out, so its name yields null.
        assertNull(manager.getExtensionInstaller("broken"), "a class that does not load is left out");
        // Writes installers.dic in the working directory, naming an unloadable installer as the
        // default.
        Files.writeString(Paths.get("installers.dic"), "DefaultExtensionInstaller = broken\n");
        // An anonymous subclass reads that file through getConfig instead of the usual
        // configuration.
        ExtensionInstallerManager wrongDefault = new ExtensionInstallerManager() {
            @Override
            protected Dictionary getConfig() throws Exception {
                return new Dictionary("installers.dic");
            }
        };
        // Loading the installers must throw when the default one could not be loaded.
        assertThrows(Exception.class, wrongDefault::getExtensionInstallers, "a default that did not load");
    }
}

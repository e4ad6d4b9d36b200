/*
 * Tests AdmHelper's access rules and UIHelper's menus, both directly and through pages rendered
 * for logged-in users. It covers module rights inherited through groups, row limits given as SQL
 * conditions, and refusal by address or by time window. The fixture users are 1 to 4, named ann,
 * bob, carl and dora in the tests. Tests change rights through execute and restore them in finally
 * blocks.
 */
package com.tellelor.wak;

import static org.junit.jupiter.api.Assertions.*;

import com.tellelor.TestSupport;
import com.tellelor.util.AppException;
import com.tellelor.util.Global;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.mgr.AdmHelper;
import com.tellelor.wak.mgr.UIHelper;

import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AccessRulesTest {
    static AdmHelper adm;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.manager();
        adm = AdmHelper.getInstance();
    }

    /**
     * The page as the user sees it, logged in by a one-time token.
     */
    static HttpResponse<String> as(int userId, String path) throws Exception {
        return TestSupport.send(TestSupport.login(userId), path);
    }

    /**
     * Counts non-overlapping literal matches: the part is quoted so regex characters have no
     * effect, and limit -1 keeps trailing empty pieces, so "a,b," split on "," gives 3 pieces and
     * a count of 2.
     */
    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    static void execute(String... statements) throws Exception {
        TestSupport.execute(statements);
        // After the statements, AdmHelper.dic gets a new modification time up to 100 seconds
        // ahead, differing on each call, so the changed rules are read again before the next
        // assertion.
        Paths.get("conf/AdmHelper.dic").toFile().setLastModified(System.currentTimeMillis() + (long) (Math.random() * 100000));
    }

    @Test
    void usersOfDifferentGroupsGetTheButtonsOfTheirRights() throws Exception {
        String ann = as(1, "/example/orders.jsp").body();
        String bob = as(2, "/example/orders.jsp").body();
        // Ann gets one create button and remove and modify on each of 10 rows; bob gets only
        // modify, on the 6 rows his data permission leaves him.
        assertEquals(1, count(ann, "class=\"create\""));
        assertEquals(10, count(ann, "class=\"remove\""));
        assertEquals(10, count(ann, "class=\"modify\""));
        assertEquals(0, count(bob, "class=\"create\"") + count(bob, "class=\"remove\"") + count(bob, "class=\"copy\""));
        assertEquals(6, count(bob, "class=\"modify\""), "modify comes from the parent group of bob's group");
        assertEquals(0, count(TestSupport.get("/example/orders.jsp"), "class=\"modify\""), "anonymous may only read");
    }

    @Test
    void moduleRightsWalkUpParentGroupsAndAUserRowWins() throws Exception {
        List<Integer> bob = adm.getGroupsByUserId(2);
        assertEquals(List.of(3), bob);
        assertTrue(adm.hasModuleRight(2, bob, "/example/orders", "U"));
        assertFalse(adm.hasModuleRight(2, bob, "/example/orders", "I"), "a deny on the parent group");
        assertTrue(adm.hasModuleRight(2, bob, "/example/orders", "R"), "the module's own right");
        assertFalse(adm.hasModuleRight(2, bob, "/example/unknown", "R"));
        // A user row for module 1 with access 0 must override the group grant of U: hasModuleRight
        // turns false, checkModuleRight throws FTL-00014, and the remaining permission is R.
        execute("insert into adm_user_module values (2, 1, 'U', 0)");
        try {
            assertFalse(adm.hasModuleRight(2, bob, "/example/orders", "U"));
            AppException refused = assertThrows(AppException.class, () -> adm.checkModuleRight(2, bob, "/example/orders", "U"));
            assertEquals("FTL-00014", refused.getCode());
            assertEquals("R", adm.getModulePermission(2, bob, "/example/orders"));
        } finally {
            execute("delete from adm_user_module");
        }
    }

    @Test
    void theDataPermissionConditionLimitsTheRows() throws Exception {
        // User 1 is unrestricted, so "1=1"; bob's condition keeps the $ColumnName$ placeholder for
        // the caller's column and excludes South.
        assertEquals("1=1", adm.getDataPermissionSql(1, List.of(1), "Region", "R"));
        assertEquals("$ColumnName$ NOT IN ('South')", adm.getDataPermissionSql(2, List.of(3), "Region", "R"));
        assertFalse(adm.hasRightOnDataValue(2, List.of(3), "Region", "South", "R"));
        assertTrue(adm.hasRightOnDataValue(2, List.of(3), "Region", "North", "R"));
        // Ann sees all 12 rows, ten per page, while bob's JSON shows 6 rows and no South.
        assertTrue(as(1, "/example/orders.jsp").body().contains("<div class=\"paging\">1-10 / 12"));
        String bob = as(2, "/example/orders.jsp?output=json").body();
        assertTrue(bob.startsWith("{\"recordsTotal\":6,"), bob);
        assertFalse(bob.contains("South"), bob);

        // Grants bob a class holding North and Hill's End, with the quote doubled for SQL, and
        // sets the type's access_type to 0, after which conditions list only granted values.
        execute("insert into adm_data_class (data_class_id, data_type_id, name) values (3, 1, 'North')",
                "insert into adm_data_class_detail values (3, 'North')", "insert into adm_data_class_detail values (3, 'Hill''s End')",
                "insert into adm_user_data_class values (2, 3, 'R', 1)",
                "update adm_data_type_right set access_type = 0");
        try {
            // The two granted values may come in either order, so the pattern accepts both.
            assertTrue(adm.getDataPermissionSql(2, null, "Region", "R").matches("\\$ColumnName\\$ IN \\('(North|Hill''s End)','(North|Hill''s End)'\\)"), "only the values granted");
            // The page still loads 6 rows, so the quote in Hill's End must be escaped in the
            // generated SQL.
            assertTrue(as(2, "/example/orders.jsp?output=json").body().startsWith("{\"recordsTotal\":6,"), "a value with a quote");
            // User 4 has no granted values, so the condition matches no row at all.
            assertEquals("0=1", adm.getDataPermissionSql(4, List.of(4), "Region", "R"), "nothing granted, the type denies");
        } finally {
            execute("delete from adm_user_data_class", "delete from adm_data_class_detail where data_class_id = 3",
                    "delete from adm_data_class where data_class_id = 3", "update adm_data_type_right set access_type = 1");
        }
    }

    @Test
    void aDeniedAddressAndATimeOutOfScheduleAreRefused() throws Exception {
        // Carl is refused by address with FTL-00022 and dora by time window with FTL-00015, both
        // as status 403.
        HttpResponse<String> carl = as(3, "/example/orders.jsp");
        assertEquals(403, carl.statusCode());
        assertTrue(carl.body().contains("Access from this address is refused (FTL-00022)"), carl.body());
        HttpResponse<String> dora = as(4, "/example/orders.jsp");
        assertEquals(403, dora.statusCode());
        assertTrue(dora.body().contains("(FTL-00015)"), dora.body());

        adm.checkIp(InetAddress.getByName("10.1.2.3"), 3, List.of(2));
        assertThrows(AppException.class, () -> adm.checkIp(InetAddress.getByName("127.0.0.1"), 3, List.of(2)), "the user's list before the global one");
        adm.checkIp(InetAddress.getByName("127.0.0.1"), 1, List.of(1));
    }

    @Test
    void theScheduleWindowIncludesItsBounds() throws Exception {
        // The window runs from one minute before now to one minute after, and earlier is 30
        // seconds ago; if the window crosses midnight the time strings compare out of order, so
        // the test returns early.
        Calendar now = Calendar.getInstance();
        String from = StringUtil.format(new Date(now.getTimeInMillis() - 60000), Global.TIME_FORMAT);
        String to = StringUtil.format(new Date(now.getTimeInMillis() + 60000), Global.TIME_FORMAT);
        String earlier = StringUtil.format(new Date(now.getTimeInMillis() - 30000), Global.TIME_FORMAT);
        if (to.compareTo(from) < 0) {
            return;
        }
        // The detail row uses Calendar's DAY_OF_WEEK numbering, 1 for Sunday to 7 for Saturday, to
        // place the window on today.
        int day = now.get(Calendar.DAY_OF_WEEK);
        execute("insert into adm_schedule values (9, 'now')", "insert into adm_schedule_detail values (9, " + day + ", '" + from + "', '" + to + "')",
                "insert into adm_user_schedule values (4, 9)");
        try {
            // Inside the window there is no exception; moving the end to 30 seconds ago puts now
            // outside, and the user's own schedule must refuse even when no groups are given.
            adm.checkAccessTime(4, List.of(4));
            execute("update adm_schedule_detail set end_time = '" + earlier + "' where schedule_id = 9");
            assertThrows(AppException.class, () -> adm.checkAccessTime(4, List.of(4)));
            assertThrows(AppException.class, () -> adm.checkAccessTime(4, null));
        } finally {
            execute("delete from adm_user_schedule", "delete from adm_schedule_detail where schedule_id = 9", "delete from adm_schedule where schedule_id = 9");
        }
    }

    @Test
    void theLayoutShowsTheMenusTheUserMayOpen() throws Exception {
        // Three root menus exist; bob must not see Sales, and Home is open to every user but shown
        // only after login.
        assertEquals(3, UIHelper.getInstance().getRootMenus().size());
        String ann = as(1, "/example/orders.jsp").body();
        String bob = as(2, "/example/orders.jsp").body();
        assertTrue(ann.contains("<a href=\"/example/orders.jsp\">Orders</a>") && ann.contains("<a href=\"/example/sales.jsp\">Sales</a>"), ann);
        assertTrue(bob.contains("<a href=\"/example/orders.jsp\">Orders</a>") && !bob.contains(">Sales</a>"), bob);
        assertTrue(bob.contains("<a href=\"/\">Home</a>"), "a menu open to everybody");
        assertFalse(TestSupport.get("/example/orders.jsp").contains("<a href=\"/\">Home</a>"), "no menu without login");
    }
}

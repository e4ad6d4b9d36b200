/*
 * Runs end-to-end tests of the web layer against the server that TestSupport starts on HTTP_PORT.
 * The Page test and part of the layout-cache test call the classes directly instead of going over
 * HTTP. Requests go through java.net.http clients that each keep their own cookies, so a reused
 * client keeps one session. Tests add rows through TestSupport.connection() and then push forward
 * the modification time of a .dic file, because cached data is read again only once that stamp
 * changes. All tests share the one server, database and working-directory files, so rows and files
 * written by one test stay for the others.
 */
package com.tellelor.wak;

import static org.junit.jupiter.api.Assertions.*;

import com.tellelor.TestSupport;
import com.tellelor.dictionary.Dictionary;
import com.tellelor.thread.ThreadManager;
import com.tellelor.wak.mgr.AuthenticatorManager;
import com.tellelor.wak.mgr.UIHelper;
import com.tellelor.wak.model.ui.Page;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebCoreTest {
    /**
     * Every path passed to get() is appended to this loopback address.
     */
    static final String BASE = "http://127.0.0.1:" + TestSupport.HTTP_PORT;

    @BeforeAll
    static void start() throws Exception {
        // Runs once before any test; every HTTP test below relies on BASE answering after this
        // returns.
        TestSupport.manager();
    }

    /**
     * A new CookieManager per call makes each client a separate browser with no session. The
     * default HttpClient does not follow redirects, which is why the 302 from back.jsp is visible
     * to the test.
     */
    static HttpClient browser() {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();
    }

    static HttpResponse<String> get(HttpClient client, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static void refreshLayoutCache() {
        File file = Paths.get("conf/UIHelper.dic").toFile();
        // Only the stamp changes, not the content; the layout-cache test shows that pages added to
        // the database stay invisible until this runs.
        file.setLastModified(file.lastModified() + 2000);
    }

    @Test
    void showsTheCmsPageInsideItsLayout() throws Exception {
        // A bare "/" is answered with the CMS page titled Home; the body is passed as the failure
        // message so a failing assert prints the page.
        HttpResponse<String> page = get(browser(), "/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<title>Home</title>"), page.body());
        assertTrue(page.body().contains("<h3>Welcome</h3>"), page.body());
        assertTrue(page.body().contains("Welcome to the wak application."), page.body());
    }

    @Test
    void showsAWrappedActionViewInsideTheLayoutAndGoesBack() throws Exception {
        HttpClient client = browser();
        HttpResponse<String> page = get(client, "/example/orders.jsp?x=1");
        // (?s) lets .* cross line breaks, so this only checks that the action div comes somewhere
        // after the content div.
        assertTrue(page.body().matches("(?s).*<div class=\"content\">.*<div class=\"action\" id=\"action1\">.*"), page.body());
        assertTrue(page.body().contains("<h2>Orders</h2>"), page.body());
        assertTrue(page.body().contains("<title>Home</title>"), page.body());
        get(client, "/example/orders.jsp?x=2");
        // After visiting x=1 and then x=2 with the same session, back.jsp redirects to the
        // previous URL, x=1, given in absolute form.
        HttpResponse<String> back = get(client, "/back.jsp");
        assertEquals(302, back.statusCode());
        assertEquals(BASE + "/example/orders.jsp?x=1", back.headers().firstValue("Location").get());
        // excludeLayout needs no value; the action markup is rendered without the surrounding html
        // page.
        HttpResponse<String> bare = get(client, "/example/orders.jsp?excludeLayout");
        assertFalse(bare.body().contains("<html"), bare.body());
        assertTrue(bare.body().contains("<div class=\"action\""), bare.body());
    }

    @Test
    void languageAndSkinFollowParameterSessionCookieAndSiteDefault() throws Exception {
        try (Connection cn = TestSupport.connection()) {
            cn.createStatement().execute("insert into ly_language (id, code, name) values (2, 'fr', 'Francais')");
            cn.createStatement().execute("insert into ly_skin (id, code, name, uri) values (2, 'dark', 'Dark', '/skins/dark.css')");
        }
        // The new language and skin rows are picked up only after the layout cache is read again.
        refreshLayoutCache();
        HttpClient client = browser();
        String first = get(client, "/?language=fr&skin=dark").body();
        assertTrue(first.contains("<html lang=\"fr\">"), first);
        // The same client sends no parameters here, so fr and the dark skin must have come from
        // the session.
        String again = get(client, "/").body();
        assertTrue(again.contains("<html lang=\"fr\">") && again.contains("/skins/dark.css"), again);
        // Even though this session already holds fr, an unknown code gives the site default en
        // rather than keeping fr.
        String unknown = get(client, "/?language=xx").body();
        assertTrue(unknown.contains("<html lang=\"en\">"), "an unknown code falls back to the site default");

        // A fresh client with only a language cookie gets fr, and with no skin cookie falls back
        // to the default skin stylesheet.
        String fromCookie = browser().send(HttpRequest.newBuilder(URI.create(BASE + "/")).header("Cookie", "language=fr").build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(fromCookie.contains("<html lang=\"fr\">") && fromCookie.contains("/skins/default/style.css"), fromCookie);
    }

    @Test
    void aWakTokenLogsItsUserInOnce() throws Exception {
        try (Connection cn = TestSupport.connection()) {
            cn.createStatement().execute("insert into adm_group (group_id, group_name) values (50, 'readers')");
            cn.createStatement().execute("insert into adm_user (user_id, user_name, email) values (150, 'tokenuser', 'token@localhost')");
            cn.createStatement().execute("insert into adm_group_user values (50, 150)");
        }
        // Sets the stamp 4 s past the current clock so the new user and group are read again.
        Paths.get("conf/AdmHelper.dic").toFile().setLastModified(System.currentTimeMillis() + 4000);
        int token = AuthenticatorManager.getInstance().generateUserToken(150);
        HttpClient client = browser();
        String page = get(client, "/example/orders.jsp?wakToken=" + token).body();
        assertTrue(page.contains("<span class=\"user\">tokenuser</span>"), page);
        // No token is sent here; the user name comes from the session set up by the previous
        // request.
        assertTrue(get(client, "/").body().contains("tokenuser"), "the login stays in the session");
        // A new client with the same token stays logged out, so the token no longer works after
        // its first use.
        assertFalse(get(browser(), "/example/orders.jsp?wakToken=" + token).body().contains("tokenuser"), "a token is used once");
    }

    @Test
    void anActionIsFoundByClassThenConfigurationThenResource() throws Exception {
        // example.custom exists and its getView returns /class-view.jsp, while its .dic names
        // /not-used.jsp, so the expected output shows the class taking precedence over the
        // configuration.
        Files.writeString(Paths.get("web/class-view.jsp"), "<%@ page contentType=\"text/plain\" %>class=<%= request.getAttribute(\"WakAction\").getClass().getName() %>");
        Files.writeString(Paths.get("example/custom.dic"), "View = /not-used.jsp\n");
        assertTrue(get(browser(), "/example/custom.jsp?excludeLayout").body().contains("class=example.custom"));

        // No class example.configured is shown, so the view comes from configured.dic; the key is
        // the path without .jsp, "/example/configured".
        Files.writeString(Paths.get("web/config-view.jsp"), "<%@ page contentType=\"text/plain\" %>view of <%= ((com.tellelor.wak.Action) request.getAttribute(\"WakAction\")).getKey() %>");
        Files.writeString(Paths.get("example/configured.dic"), "View = /config-view.jsp\n");
        assertEquals("view of /example/configured", get(browser(), "/example/configured.jsp?excludeLayout").body().trim());

        // With neither a class nor a .dic, the JSP under web is served as-is, yet a WakAction
        // attribute is still set.
        Files.createDirectories(Paths.get("web/plain"));
        Files.writeString(Paths.get("web/plain/page.jsp"), "<%@ page contentType=\"text/plain\" %>plain <%= request.getAttribute(\"WakAction\") != null %>");
        assertEquals("plain true", get(browser(), "/plain/page.jsp").body().trim());

        // Without a class, configuration or file, the request gets 404.
        assertEquals(404, get(browser(), "/plain/missing.jsp").statusCode());
    }

    @Test
    void theAppliedPageIsTheUsersThenTheFirstGroupsThenItsOwn() {
        Page page = new Page();
        Page forUser = new Page();
        Page forGroup2 = new Page();
        Page forGroup3 = new Page();
        page.getUserAppliedMap().put(7, forUser);
        page.getGroupAppliedMap().put(2, forGroup2);
        page.getGroupAppliedMap().put(3, forGroup3);
        // User 7 has its own entry, so forUser wins even though groups 2 and 3 also match.
        assertSame(forUser, page.getAppliedPage(7, Arrays.asList(2, 3)));
        // User 8 has no entry, so the first listed group with an entry is used: [3, 2] gives 3,
        // and [9, 2] skips 9 and gives 2.
        assertSame(forGroup3, page.getAppliedPage(8, Arrays.asList(3, 2)));
        assertSame(forGroup2, page.getAppliedPage(8, Arrays.asList(9, 2)));
        assertSame(page, page.getAppliedPage(-1, null));
    }

    @Test
    void theLayoutCacheIsReadAgainWhenItsFileChanges() throws Exception {
        // Loads the cache before the insert, so the new row is missing from it until the file
        // stamp changes.
        UIHelper.getInstance().getPages();
        try (Connection cn = TestSupport.connection()) {
            cn.createStatement().execute("insert into ly_page (id, code, title, uri, layout_id) values (40, 'about', 'About us', '/about.jsp', 1)");
        }
        assertNull(UIHelper.getInstance().getPageByUri("localhost", "/about.jsp"));
        refreshLayoutCache();
        assertEquals("About us", UIHelper.getInstance().getPageByUri("localhost", "/about.jsp").getTitle());
        assertTrue(get(browser(), "/about.jsp").body().contains("<title>About us</title>"));
    }

    @Test
    void everyJspGivesTheInstallPageUntilInstalled() throws Exception {
        Path wakDic = Paths.get("wak.dic");
        // The original text is kept so the finally block can restore Installed = true.
        String installed = Files.readString(wakDic);
        Files.writeString(wakDic, installed.replace("Installed = true", "Installed = false"));
        wakDic.toFile().setLastModified(System.currentTimeMillis() + 2000);
        // Configures a second server on HTTP_PORT + 1 that serves the web folder at /, so the
        // shared server is left untouched.
        Dictionary node = new Dictionary(new java.io.ByteArrayInputStream(("test {\n Connector {\n  http = " + (TestSupport.HTTP_PORT + 1)
                + " {\n   ConfidentialPort = 8443\n   MaxIdleTime = 30000\n  }\n }\n Context {\n  / = web\n }\n}\n").getBytes()));
        // The anonymous subclass only exposes createServer for the test node and uses the
        // application's loaded configuration.
        Server server = new ThreadManager(WakConfig.getInstance().getConfig()) {
            Server create() throws Exception {
                return createServer(node.getChild("test"));
            }
        }.create();
        try {
            HttpResponse<String> page = browser().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + (TestSupport.HTTP_PORT + 1) + "/example/orders.jsp")).build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(page.body().contains("The application is not installed"), page.body());
        } finally {
            server.stop();
            Files.writeString(wakDic, installed);
            // 4 s is later than the 2 s stamp set above, so the restored file counts as changed
            // and is read again.
            wakDic.toFile().setLastModified(System.currentTimeMillis() + 4000);
        }
    }
}

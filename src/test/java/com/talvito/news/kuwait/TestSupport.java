/*
 * Base for Robolectric tests that need sources over HTTP. Before each test it starts an HTTP
 * server on a free local port that answers from the served map, and points the sources_url
 * preference at its /sources.opml. After each test it stops the server and closes and clears the
 * InternalDatabaseHelper singleton through reflection, so the next test does not reuse this one's
 * open helper. The other helpers build OPML and RSS text, fill the database from a served list,
 * read a list's row texts and pump the main looper until a condition holds.
 */
package com.talvito.news.kuwait;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.talvito.news.kuwait.db.InternalDatabaseHelper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * A server on 127.0.0.1 serving what a test puts in it, the sources address pointed at it, and a
 * fresh database for each test.
 */
public abstract class TestSupport {
    /**
     * Maps a request path to its body; written by the test thread and read by the server's handler
     * thread, hence the concurrent map.
     */
    protected final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
    protected HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is looked up, so a query string is ignored; an unknown path gets a 404
            // with no body.
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // Length -1 tells the JDK server there is no body; a served empty string gives 0,
            // which this server sends as chunked.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // commit() writes synchronously, so the address is in place before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sources_url", url("/sources.opml")).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.stop(0);
        Field instance = InternalDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Closes the open helper before clearing the field, so its database is not left open
        // across tests.
        if (instance.get(null) != null) ((InternalDatabaseHelper) instance.get(null)).close();
        instance.set(null, null);
    }

    protected String url(String path) {
        // Reads the port of the running server, so it is valid only after startServer.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected void serve(String path, String body) {
        // Replaces any body already served at the same path.
        served.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** An OPML document whose body is the given outlines. */
    protected static String opml(String title, String outlines) {
        // Title and outlines are inserted as they are, so outlines must already be well-formed
        // outline elements.
        return "<?xml version=\"1.0\"?><opml version=\"2.0\"><head><title>" + title
                + "</title></head><body>" + outlines + "</body></opml>";
    }

    /** An RSS 2.0 feed with one item per title, linking to /news/TITLE. */
    protected String rss(String... titles) {
        StringBuilder items = new StringBuilder();
        // Each title goes in unescaped both as the item text and in its link path; every item
        // shares the same fixed pubDate.
        for (String title : titles)
            items.append("<item><title>").append(title).append("</title><link>").append(url("/news/" + title))
                    .append("</link><pubDate>Tue, 15 Dec 2026 08:00:00 GMT</pubDate></item>");
        return "<rss version=\"2.0\"><channel><title>t</title>" + items + "</channel></rss>";
    }

    /** Fills the database from a sources list served with these outlines, as the first run does. */
    protected void installSources(String outlines) {
        serve("/sources.opml", opml("Sources", outlines));
        // Fails the test at once if the reset reports false, rather than later in a list
        // assertion.
        org.junit.Assert.assertTrue(NewsApplication.getInstance()
                .resetDatabaseAndUpdateFeedSources(RuntimeEnvironment.getApplication()));
    }

    /** The texts of a list's rows in the view with the given id, laid out on a tall screen. */
    protected static java.util.List<String> texts(android.widget.AbsListView list, int textId) {
        // AbsListView makes child views only for rows that fit, so the 4000-pixel-tall layout lets
        // every row of a short test list become a child.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        java.util.List<String> texts = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((android.widget.TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }

    /** Runs the main looper until the condition holds, failing after about ten seconds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 passes with a 50 ms sleep each gives the roughly ten-second limit. The looper is
        // idled before each check so posted work is seen, and a condition that already holds
        // returns without sleeping.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}

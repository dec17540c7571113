/*
 * Starts an HTTPServer on a free port before each test, talks to it with plain HttpURLConnection
 * GETs, and stops it afterwards. The HTTPCallback records opened, closed and error events in
 * events, and setup and tests wait on these with waitFor. The tests cover the JSON commands,
 * static file serving, byte-exact UTF-8 bodies, and a fixed response that overrides normal
 * handling until it is unset.
 */
package com.cyrimex.senestro.core;

import static com.cyrimex.shibbeeplayer.app.TestDevice.*;
import static org.junit.Assert.*;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.cyrimex.senestro.core.callbacks.interfaces.HTTPCallback;
import com.cyrimex.senestro.core.library.classes.HTTPClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HTTPServerTest {
    /**
     * Filled by callback; open and the close test poll it for entries.
     */
    private final List<String> events = new ArrayList<>();
    private File root;
    private HTTPServer server;
    private String address;

    private final HTTPCallback callback = new HTTPCallback() {
        @Override
        public void onClosed(@NonNull String code, @NonNull String data) {
            events.add("closed");
        }

        @Override
        public void onError(@NonNull String code, @NonNull String data) {
            events.add("error " + data);
        }

        @Override
        public void onMessage(@NonNull String code, @NonNull String message) {
        }

        @Override
        public void onOpened(@NonNull String code, int port, @NonNull String id, @NonNull String name) {
            events.add("opened");
        }
    };

    @Before
    public void open() throws Exception {
        root = setUp(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new HTTPServer(activity, activity);
        int port;
        // Binding port 0 makes the system pick a free port. The socket is closed at once so the
        // server can bind the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server is reached through the address WIFIManager reports rather than localhost.
        address = "http://" + new WIFIManager(activity).getAvailableIPAddress() + ":" + port;
        server.openConnections(port, callback);
        // Tests start only after the opened event has arrived.
        waitFor(() -> events.contains("opened"));
    }

    @After
    public void close() {
        // Stops the server after each test, including the one that already closed it.
        server.closeConnections();
    }

    /**
     * The status, then the body, of a GET.
     */
    private String[] get(String path) throws Exception {
        // Returns three strings: status, body and Content-Type. Error statuses are read from the
        // error stream because getInputStream throws for them.
        HttpURLConnection connection = (HttpURLConnection) new URL(address + path).openConnection();
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String[]{String.valueOf(status), new String(in.readAllBytes(), StandardCharsets.UTF_8), connection.getContentType()};
        }
    }

    @Test
    public void commandsListVolumesAndFoldersInsideThemOnly() throws Exception {
        new File(root, "films").mkdirs();
        Files.write(new File(root, "films/a.spzip").toPath(), new byte[2048]);
        String[] volumes = get("/?cmd=listVolumes");
        assertEquals("200", volumes[0]);
        assertEquals("application/json; charset=utf-8", volumes[2]);
        JSONObject reply = new JSONObject(volumes[1]);
        assertTrue(reply.getBoolean("status"));
        // The first volume is the root that setUp returned.
        assertEquals(root.getAbsolutePath(), reply.getJSONArray("data").getJSONObject(0).getString("absolutePath"));
        // The path is URL-encoded because it goes in the query string.
        JSONArray folder = new JSONObject(get("/?cmd=listPath&absolutePath=" + URLEncoder.encode(root + "/films", "UTF-8"))[1]).getJSONArray("data");
        assertEquals("a.spzip", folder.getJSONObject(0).getString("label"));
        // The 2048 zero bytes written above are reported as "2 KB".
        assertEquals("2 KB", folder.getJSONObject(0).getString("size"));
        // The root's parent lies outside every volume, so the listing is an empty JSON object.
        assertEquals("{}", get("/?cmd=listPath&absolutePath=" + URLEncoder.encode(root.getParent(), "UTF-8"))[1]);
    }

    @Test
    public void staticFilesAreServedAndOthersAreNotFound() throws Exception {
        File site = new File(root, "site");
        new File(site, "css").mkdirs();
        Files.write(new File(site, "index.html").toPath(), "<h1>Hi</h1>".getBytes());
        Files.write(new File(site, "css/a.css").toPath(), "p{}".getBytes());
        server.setStaticFilesPathAndIndexBaseName(site.getAbsolutePath(), "index.html");
        // The path "/" is served from the index base name set above, as UTF-8 HTML.
        assertArrayEquals(new String[]{"200", "<h1>Hi</h1>", "text/html; charset=utf-8"}, get("/"));
        assertEquals("p{}", get("/css/a.css")[1]);
        // A missing file gets 404 with a "Not Found" HTML body.
        assertArrayEquals(new String[]{"404", "Not Found", "text/html; charset=utf-8"}, get("/missing.css"));
    }

    @Test
    public void aUTF8PageIsCountedInBytesAndArrivesWhole() throws Exception {
        File site = new File(root, "site");
        site.mkdirs();
        // The text is 26 characters but 32 UTF-8 bytes: four letters take two bytes each and the
        // dash takes three. Content-Length must count bytes for the full body to arrive.
        byte[] page = "<p>Caf\u00e9 \u2013 cr\u00e8me br\u00fbl\u00e9e</p>".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(site, "index.html").toPath(), page);
        server.setStaticFilesPathAndIndexBaseName(site.getAbsolutePath(), "index.html");
        HttpURLConnection connection = (HttpURLConnection) new URL(address + "/").openConnection();
        assertEquals(page.length, connection.getContentLength());
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(page, in.readAllBytes());
        }
    }

    @Test
    public void aSetResponseAnswersEveryRequestUntilUnset() throws Exception {
        List<HTTPClient> visits = new ArrayList<>();
        server.setClientCallback(visits::add);
        server.setClientResponse(200, "text/plain", "maintenance");
        // The set response wins even over a command that would otherwise return JSON.
        assertEquals("maintenance", get("/?cmd=listVolumes")[1]);
        assertEquals("maintenance", get("/anything")[1]);
        server.unsetClientResponse();
        assertEquals("404", get("/anything")[0]);
        // All three requests reach the client callback, including those answered by the set
        // response; the last one is at index 2.
        waitFor(() -> visits.size() == 3);
        assertEquals("/anything", visits.get(2).getUri());
        server.closeConnections();
        waitFor(() -> events.contains("closed"));
        assertFalse(server.isStarted());
    }
}

package app.util;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final AtomicInteger handled = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            handled.incrementAndGet();
            byte[] body = "served bytes".getBytes();
            ex.getResponseHeaders().add("Set-Cookie", "sid=42");
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void stop() { server.stop(0); }

    @Test
    public void downloadFileWritesServedBytesAndKnowsACompleteFile() throws Exception {
        File f = new File(tmp.getRoot(), "sub/f.bin");
        assertEquals(0, HttpUtil.downloadFile(base + "/f", f.getPath(), false));
        assertArrayEquals("served bytes".getBytes(), Files.readAllBytes(f.toPath()));
        assertEquals(1, HttpUtil.downloadFile(base + "/f", f.getPath(), false));
        Files.write(f.toPath(), "old".getBytes());
        assertEquals(0, HttpUtil.downloadFile(base + "/f", f.getPath(), false));
        assertArrayEquals("served bytes".getBytes(), Files.readAllBytes(f.toPath()));
        assertArrayEquals(new String[] {"f.bin"}, f.getParentFile().list());
    }

    @Test
    public void textRequestsSendTheHiddenHeaderNameAndAreRefused() {
        // a header named "" is sent: HttpServer answers 400 before any handler, so no text and no cookie
        assertNull(HttpUtil.requestText(base + "/t", null, "UTF-8"));
        assertNull(HttpUtil.requestTextWithCookies(base + "/t", null, "UTF-8", null, true));
        assertEquals("", HttpUtil.getCookieString(base + "/t"));
        assertEquals(0, handled.get());
    }

    @Test
    public void badUrlMissingServerAndNotFoundFail() throws Exception {
        String closed;
        try (ServerSocket s = new ServerSocket(0)) { closed = "http://127.0.0.1:" + s.getLocalPort() + "/x"; }
        for (String url : new String[] {"not a url", closed, base + "/missing"}) {
            assertEquals(url, -1, HttpUtil.downloadFile(url, new File(tmp.getRoot(), "e.bin").getPath(), false));
        }
        assertArrayEquals(new String[0], tmp.getRoot().list());
        assertNull(HttpUtil.requestText("not a url", null, "UTF-8"));
        assertNull(HttpUtil.requestText(closed, null, "UTF-8"));
    }
}

package app.util;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;

    @Before public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "served bytes".getBytes();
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
    public void requestTextReadsTheBodyAndKeepsTheCookie() throws Exception {
        // HttpServer refuses the request's header named "" (hidden), so a plain socket answers here
        try (ServerSocket raw = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = raw.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        while (!in.readLine().isEmpty()) { }
                        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nSet-Cookie: sid=42\r\n"
                                + "Connection: close\r\n\r\nhello").getBytes());
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            answer.start();
            String url = "http://127.0.0.1:" + raw.getLocalPort() + "/t";
            assertEquals("hello", HttpUtil.requestText(url, null, "UTF-8"));
            assertEquals("hello", HttpUtil.requestTextWithCookies(url, null, "UTF-8", null, true));
            assertTrue(HttpUtil.getCookieString(url).contains("sid"));
            answer.join(5000);
        }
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

/*
 * Runs HttpUtil against local servers. An HttpServer serves "served bytes", with 404 for /missing,
 * and raw sockets answer wherever the exact response bytes matter. The tests cover download
 * results, text requests, cookie storage and matching by domain, path and scheme, and the failure
 * values for bad input.
 */
package app.util;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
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
            // The length is sent before the body, so the client reads exactly the 12 bytes of
            // "served bytes".
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void stop() { server.stop(0); }

    // answers each request in turn with one raw response and closes the connection
    private static String answerRaw(String... responses) throws Exception {
        ServerSocket raw = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (ServerSocket owned = raw) {
                for (String response : responses) {
                    try (Socket s = raw.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // Skips the request headers up to the blank line. If the client hangs up
                        // first, readLine gives null, the loop throws, and the thread quits.
                        while (!in.readLine().isEmpty()) { }
                        s.getOutputStream().write(response.getBytes());
                    }
                }
            } catch (Exception e) {
                return;
            }
        }).start();
        return "http://127.0.0.1:" + raw.getLocalPort();
    }

    @Test
    public void downloadFileWritesServedBytesAndKnowsACompleteFile() throws Exception {
        File f = new File(tmp.getRoot(), "sub/f.bin");
        // The sub folder does not exist yet, so a 0 here also shows that the download creates it.
        assertEquals(0, HttpUtil.downloadFile(base + "/f", f.getPath(), false));
        assertArrayEquals("served bytes".getBytes(), Files.readAllBytes(f.toPath()));
        // A second call on a file that already holds the full body returns 1.
        assertEquals(1, HttpUtil.downloadFile(base + "/f", f.getPath(), false));
        // Three bytes of other content make the file incomplete, so the next call downloads again
        // and returns 0.
        Files.write(f.toPath(), "old".getBytes());
        assertEquals(0, HttpUtil.downloadFile(base + "/f", f.getPath(), false));
        assertArrayEquals("served bytes".getBytes(), Files.readAllBytes(f.toPath()));
        assertArrayEquals(new String[] {"f.bin"}, f.getParentFile().list());
    }

    @Test
    public void requestTextReadsTheBodyAndKeepsTheCookie() throws Exception {
        // HttpServer refuses the request's header named "" (hidden), so a plain socket answers here
        try (ServerSocket raw = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Accepts twice, once for each of the two request calls below.
            Thread answer = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = raw.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        while (!in.readLine().isEmpty()) { }
                        // Content-Length 5 matches "hello". Connection: close ends each exchange,
                        // so the next request opens a new connection.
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
    public void cookiesGoOnlyToTheirDomainPathAndScheme() throws Exception {
        // One response sets three cookies: one for a named domain, one limited to /admin, and one
        // marked Secure.
        String url = answerRaw("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nSet-Cookie: site=1; Domain=example.com\r\n"
                + "Set-Cookie: adm=2; Path=/admin\r\nSet-Cookie: sec=3; Secure\r\nConnection: close\r\n\r\nok") + "/t";
        assertEquals("ok", HttpUtil.requestTextWithCookies(url, null, "UTF-8", null, true));
        assertTrue(HttpUtil.getCookieString("http://www.example.com/").contains("site"));
        // badexample.com ends in the same letters but is not a subdomain of example.com, so the
        // site cookie must not match it.
        assertFalse(HttpUtil.getCookieString("http://badexample.com/").contains("site"));
        String plain = HttpUtil.getCookieString(url);
        // url is http with path /t, so neither the /admin cookie nor the Secure one may go along.
        assertFalse(plain, plain.contains("adm") || plain.contains("sec"));
        String admin = HttpUtil.getCookieString("https://127.0.0.1/admin/x");
        assertTrue(admin, admin.contains("adm") && admin.contains("sec"));
        // openConnection does not connect, so attachCookies can be checked through the request
        // properties alone; "{}" means no header was set.
        HttpURLConnection other = (HttpURLConnection) new URL("http://badexample.com/").openConnection();
        HttpUtil.attachCookies(other, other.getURL().toURI());
        assertEquals("{}", other.getRequestProperties().toString());
        HttpURLConnection own = (HttpURLConnection) new URL("http://example.com/").openConnection();
        HttpUtil.attachCookies(own, own.getURL().toURI());
        assertTrue(own.getRequestProperties().toString().contains("site"));
    }

    @Test
    public void badUrlMissingServerAndNotFoundFail() throws Exception {
        String closed;
        // The socket closes when the try ends, leaving a port with nothing listening on it.
        try (ServerSocket s = new ServerSocket(0)) { closed = "http://127.0.0.1:" + s.getLocalPort() + "/x"; }
        for (String url : new String[] {"not a url", closed, base + "/missing"}) {
            assertEquals(url, -1, HttpUtil.downloadFile(url, new File(tmp.getRoot(), "e.bin").getPath(), false));
        }
        // None of the three failures leaves e.bin or any other file behind, not even the 404.
        assertArrayEquals(new String[0], tmp.getRoot().list());
        assertNull(HttpUtil.requestText("not a url", null, "UTF-8"));
        assertNull(HttpUtil.requestText(closed, null, "UTF-8"));
        // A chunked body with one 5-byte chunk and no closing zero-size chunk, after which the
        // connection closes. requestText returns null rather than the partial "hello".
        String cutShort = answerRaw("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n");
        assertNull(HttpUtil.requestText(cutShort + "/t", null, "UTF-8"));
    }
}

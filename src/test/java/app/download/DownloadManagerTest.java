/*
 * Drives app.download's DownloadManager and DownloadTask against a local HTTP server that answers
 * every path with the four bytes "data", and against a closed port when a test needs failures.
 * Task threads can die, so setUp installs a default uncaught-exception handler that records each
 * throwable, and tearDown puts the previous handler back. await polls a condition for about ten
 * seconds. The states asserted are 1 while a task runs, 2 when it is done, -1 when it fails, and
 * 3, which marks a task finished.
 */
package app.download;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler saved;
    private HttpServer server;

    @Before public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The Content-Length is set to 4, matching the body, so a task that probes this server
        // gets a positive totalBytes.
        server.createContext("/", ex -> { ex.sendResponseHeaders(200, 4); ex.getResponseBody().write("data".getBytes()); ex.close(); });
        server.start();
        saved = Thread.getDefaultUncaughtExceptionHandler();
        // Recording instead of printing lets the tests wait for a task thread to die and count how
        // many did.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
    }

    @After public void tearDown() {
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    private DownloadManager manager() {
        // The third number caps the running tasks, as configureMakesFoldersAndLimitsRunningTasks
        // shows by setting it to 0 and then to 1.
        return new DownloadManager(RuntimeEnvironment.getApplication(), tmp.getRoot() + "/dl", tmp.getRoot() + "/cache", 3, 3, 1, 2000, false);
    }

    private DownloadTask task(String url) throws Exception {
        // Builds a task directly rather than through addTask, for the tests of a single block or a
        // single write.
        return new DownloadTask(new DownloadConfig(), 0, url, tmp.getRoot() + "/", "b.bin", "b", null, "B", null, false);
    }

    private static String closedUrl() throws Exception {
        // The socket is closed before returning, so connecting to this port is refused.
        try (ServerSocket s = new ServerSocket(0)) { return "http://127.0.0.1:" + s.getLocalPort() + "/x"; }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 polls of 50 ms each, then one final check, so a timeout fails the test instead
        // of passing silently.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startedTaskStopsAtHiddenFileModeAndEndsDoneWhenFileIsWhole() throws Exception {
        DownloadManager m = manager();
        // The constructor makes both folders.
        assertTrue(new File(tmp.getRoot(), "dl").isDirectory() && new File(tmp.getRoot(), "cache").isDirectory());
        DownloadTask t = m.addTask("http://127.0.0.1:" + server.getAddress().getPort() + "/f.bin", "f.bin", null);
        assertSame(t, m.tasks.get(0));
        // The task starts as soon as it is added, so its thread dies without any further call.
        await(() -> !uncaught.isEmpty());
        // RandomAccessFile refuses the hidden mode "": the task thread dies running
        assertTrue(uncaught.get(0) instanceof IllegalArgumentException);
        assertEquals(1, t.state);
        assertTrue(t.totalBytes > 0 && !t.finished);
        // Setting state 3 is what marks the task finished.
        t.setState(3);
        assertTrue(t.finished);
        // A zero-filled file of the full length at the task's path counts as whole, so the restart
        // with 0 ends at state 2 with downloaded equal to totalBytes, and no second thread dies.
        Files.write(Paths.get(t.filePath), new byte[(int) t.totalBytes]);
        t.setState(0);
        await(() -> t.state == 2 && t.downloaded == t.totalBytes);
        assertEquals(1, uncaught.size());
    }

    @Test
    public void failedTaskFieldsAndBadUrl() throws Exception {
        DownloadManager m = manager();
        // An unparseable URL gives null and queues nothing, as the size of 1 below confirms.
        assertNull(m.addTask("not a url", "x.bin", null));
        DownloadTask t = m.addTaskWithOptions(closedUrl(), "g.bin", "G", null, "tag");
        assertEquals(1, m.tasks.size());
        await(() -> t.finished);
        assertEquals(-1, t.state);
        // every field name the code compares to is "": that name gives the first field, the index
        assertEquals(0, m.getTaskField(t, ""));
        // "url" matches no field name, so the lookup gives null.
        assertNull(m.getTaskField(t, "url"));
        m.setTaskField(t, "", "3");
        assertEquals(3, t.state);
        // Setting downloaded to 5 before the restart shows that setState(0) resets it to 0; the
        // closed port then fails the task again.
        t.downloaded = 5;
        t.setState(0);
        assertEquals(0, t.downloaded);
        await(() -> t.state == -1);
    }

    @Test
    public void configureMakesFoldersAndLimitsRunningTasks() throws Exception {
        DownloadManager m = manager();
        String dl = tmp.getRoot() + "/dl2", cache = tmp.getRoot() + "/cache2";
        // With a limit of 0, the new task stays at state 0 through the 700 ms sleep; raising the
        // limit to 1 lets it run and fail on the closed port.
        m.configure(dl, cache, 0, 3, 1, 2000, false);
        assertTrue(new File(dl).isDirectory() && new File(cache).isDirectory());
        DownloadTask t = m.addTask(closedUrl(), "h.bin", null);
        // A task that isn't finished writes under the cache folder.
        assertTrue(t.filePath.startsWith(cache));
        Thread.sleep(700);
        assertEquals(0, t.state);
        m.configure(dl, cache, 1, 3, 1, 2000, false);
        await(() -> t.state == -1);
    }

    @Test
    public void blockThatGetsNoDataFailsTheTask() throws Exception {
        // one port refuses the connection; the server answers the block's request (its header names are "") with 400
        for (String url : new String[] {closedUrl(), "http://127.0.0.1:" + server.getAddress().getPort() + "/f.bin"}) {
            DownloadTask t = task(url);
            // The block's numbers are passed as they stand; the test waits for activeThreads to
            // reach 0 before checking that the whole task failed and is finished.
            t.new Block(1, 0, 9, 0, 10).startBlock();
            await(() -> t.activeThreads == 0);
            assertEquals(-1, t.state);
            assertTrue(t.finished);
        }
    }

    @Test
    public void failedWriteFailsTheTaskButLeavesItsRunningCount() throws Exception {
        DownloadTask t = task(closedUrl());
        // The RandomAccessFile is closed before writeBytes uses it, so the write fails and
        // writeBytes returns false.
        t.outputFile = new RandomAccessFile(tmp.newFile(), "rw");
        t.outputFile.close();
        assertFalse(t.writeBytes(new byte[4], 0));
        assertEquals(-1, t.state);
        assertTrue(t.finished);
        // the task's own thread counts it out once, when it ends
        assertEquals(0, t.manager.runningCount);
    }
}

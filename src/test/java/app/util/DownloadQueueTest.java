/*
 * Tests the app.util DownloadManager queue: its constructors make their folders, queued tasks read
 * back as maps, and start hands the tasks to threads. Both tests pin the results of every field
 * being stored under the same empty key. The second test replaces the default uncaught-exception
 * handler to count thread deaths and restores it in finally.
 */
package app.util;

import static org.junit.Assert.*;

import com.iapp.interfaces.OnFileDownStatusListener;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tasksAreQueuedUnderTheOneHiddenKey() {
        String root = tmp.getRoot().getPath();
        // The one-argument constructor also makes its folder.
        new DownloadManager(root + "/a");
        DownloadManager q = new DownloadManager(root + "/t", root + "/s");
        for (String dir : new String[] {"a", "t", "s"}) assertTrue(new File(root, dir).isDirectory());
        q.addTask("http://127.0.0.1/x", 1, "o");
        // addTaskWithPath makes the parent folders of the file path it is given.
        q.addTaskWithPath("http://127.0.0.1/y", 2, "p", root + "/sub/y.bin");
        assertTrue(new File(root, "sub").isDirectory());
        // all fields go under "": the last put, -3 (not started), is what stays
        Map<Object, Object> task = Collections.singletonMap("", -3);
        // Two queued tasks read back as two identical one-entry maps.
        assertEquals(Arrays.asList(task, task), q.getTasks());
    }

    @Test
    public void startedTaskThreadsReadTheIntegerAsUrlAndReportNothing() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        List<Integer> results = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            DownloadManager q = new DownloadManager(tmp.getRoot().getPath());
            q.addTask("http://127.0.0.1/x", 1, null);
            q.addTask("http://127.0.0.1/y", 1, null);
            q.setListener(new OnFileDownStatusListener() {
                public void resultStatus(int id, int state, Object tag) { results.add(state); }
                public void complete(int count, Object tag) { results.add(count); }
            });
            // start reports true here with two tasks queued.
            assertTrue(q.start());
            for (int i = 0; i < 200 && uncaught.size() < 2; i++) Thread.sleep(50);
            assertEquals(2, uncaught.size());
            // Each thread fails with ClassCastException, since the slot it reads the URL from
            // holds the last integer put there.
            for (Throwable e : uncaught) assertTrue(e instanceof ClassCastException);
            // Because the threads die, neither resultStatus nor complete is ever called.
            assertTrue(results.isEmpty());
            // a task handed to a thread is marked -4, so no later pass starts it again
            assertEquals(-4, q.getTasks().get(0).get(""));
        } finally {
            // Restored in finally, so a failed assertion can't leave the recorder installed for
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}

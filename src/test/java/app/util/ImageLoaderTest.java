/*
 * Drives ImageLoader on a Robolectric activity. A small red PNG written to a temporary folder is
 * loaded into ImageViews. The tests wait for background work to reach the main thread before
 * checking the views, the memory cache and the adapter refreshes.
 */
package app.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import com.iapp.app.DownList;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final DownList activity = Robolectric.buildActivity(DownList.class).setup().get();

    /**
     * Saves a 4 by 3 red bitmap as a PNG. newFile fails on a name already taken, so each test
     * calls this once.
     */
    private String png() throws Exception {
        Bitmap b = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File f = tmp.newFile("p.png");
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f.getPath();
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each time so
     * posted UI work runs. It fails if the condition never holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Bitmap bitmap(ImageView v) { return ((BitmapDrawable) v.getDrawable()).getBitmap(); }

    @Test
    public void modeTwoShowsLocalPngAndClearEmptiesCache() throws Exception {
        ImageLoader loader = new ImageLoader(activity, 2);
        ImageView view = new ImageView(activity), absent = new ImageView(activity);
        loader.loadImage(view, png(), "k", true);
        // A second loader is pointed at a file that does not exist.
        new ImageLoader(activity, 2).loadImage(absent, tmp.getRoot() + "/none.png", "n", true);
        await(() -> view.getDrawable() != null && absent.getDrawable() != null);
        assertEquals(4, bitmap(view).getWidth());
        assertEquals(Color.RED, bitmap(view).getPixel(1, 1));
        // The view for the missing file still gets a BitmapDrawable, but one with no bitmap.
        assertNull(bitmap(absent));
        // The cache is keyed by the key passed in, not by the path.
        assertTrue(loader.memoryCache.containsKey("k"));
        loader.clear();
        assertTrue(loader.memoryCache.isEmpty());
    }

    @Test
    public void modesOneAndThousandRefreshAdapterWhenImageIsLoaded() throws Exception {
        String png = png();
        // Each mode gets a fresh adapter, counter and loader.
        for (int mode : new int[] {1, 1000}) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, 0);
            AtomicInteger changes = new AtomicInteger();
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override public void onChanged() { changes.incrementAndGet(); }
            });
            ImageLoader loader = new ImageLoader(activity, adapter, mode);
            loader.loadImage(new ImageView(activity), png, "k", false);
            // one refresh when the queue empties, one when the bitmap is in the cache
            await(() -> changes.get() == 2);
            // Each cache value is unwrapped with get() to reach the drawable, whose bitmap is the
            // 3-pixel-high PNG.
            assertEquals(3, ((BitmapDrawable) loader.memoryCache.get("k").get()).getBitmap().getHeight());
        }
    }
}

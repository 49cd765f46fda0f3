/*
 * Checks ScannerHelper on a Robolectric activity. QR bitmaps it draws decode back to the same
 * text, both from memory and from a PNG file, and starting a scan opens CaptureActivity for a
 * result.
 */
package app.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import cn.hugo.android.scanner.CaptureActivity;

import com.iapp.app.DownList;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ScannerHelperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DownList activity;
    private ScannerHelper helper;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(DownList.class).setup().get();
        helper = new ScannerHelper(activity, activity);
    }

    @Test
    public void qrBitmapReadsBackFromBitmapAndFile() throws Exception {
        // Asks for a 200-pixel square code holding digits only.
        Bitmap qr = helper.createQrBitmap("12345", 200);
        assertEquals(200, qr.getWidth());
        assertEquals(200, qr.getHeight());
        assertEquals("12345", helper.decodeBitmap(qr).getText());

        File png = tmp.newFile("qr.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // compress returns true only when the PNG was written.
            assertTrue(qr.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        assertEquals("12345", helper.decodeFile(png.getPath()).getText());
    }

    @Test
    public void emptyCharsetHintRejectsLowerCaseAndBlankBitmapHasNoCode() {
        // Lowercase "abc" yields null, while the digit string above encodes.
        assertNull(helper.createQrBitmap("abc", 200));
        // A new ARGB bitmap is all transparent, so it holds no code and decoding yields null.
        assertNull(helper.decodeBitmap(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void scanStartsCaptureScreenForResult() {
        helper.startScan();
        // getNextStartedActivityForResult takes intents off the shadow's queue in order, so the
        // second read sees the second start.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // Without an argument, the scan uses request code 1102.
        assertEquals(1102, started.requestCode);

        // The caller's own request code replaces it.
        helper.startScanForResult(7);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(7, started.requestCode);
    }
}

/*
 * Checks two FileUriHelper calls on a live Robolectric activity: the permission request asks only
 * for what the app lacks, and a shareable URI falls back to the plain path.
 */
package app.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.iapp.app.DownList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class FileUriHelperTest {

    @Test
    public void requestsOnlyTheMissingPermissions() {
        Activity activity = Robolectric.buildActivity(DownList.class).setup().get();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS};
        // Only READ_CONTACTS is granted, so CAMERA is the one permission left to request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        // True means a request went out, and the activity's shadow records it.
        assertTrue(FileUriHelper.requestMissingPermissions(activity, asked));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(60542, request.requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertFalse(FileUriHelper.requestMissingPermissions(activity, asked));
        // The recorded request is the same object as before, so the second call asked for nothing.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void shareableUriFallsBackToThePathWithoutAProvider() {
        Activity activity = Robolectric.buildActivity(DownList.class).setup().get();
        // With no provider set up, the path comes back as given, with its space left unescaped.
        assertEquals("/sdcard/a b.txt", FileUriHelper.getShareableUri(activity, "/sdcard/a b.txt").toString());
    }
}

/*
 * Builds Uris that let other apps open local files and asks for runtime permissions not yet
 * granted. From API 24 (N) on it uses a FileProvider content Uri, and below that a plain file Uri.
 * Each FileProvider call gets its authority by formatting a decoded pattern with the package name,
 * so the authority follows the app's package. No state is kept between calls.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class FileUriHelper {

    // Decodes an obfuscated string literal.
    private static String decodeText(String encodedText)
    {
        // Each char is changed by its index modulo 4: indexes 0 to 2 are XORed with their own
        // constant and index 3 is bitwise inverted, so index 5 uses the second constant. The char
        // cast keeps the low 16 bits, and the output has the same length as the input.
        char[] ochar = encodedText.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < ochar.length; index++) {
            switch (index % 4) {
                case 0:
                    builder.append((char) (ochar[index] ^ 0x3586f));
                    break;
                case 1:
                    builder.append((char) (ochar[index] ^ 0x581f7a1b));
                    break;
                case 2:
                    builder.append((char) (ochar[index] ^ 0x1f7384e1));
                    break;
                default:
                    builder.append((char) (~ochar[index]));
            }
        }
        return builder.toString();
    }

    public static void attachFileUri(Context context, Intent intent, File file, String type) {
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces any flags the caller already put on the intent, leaving only the
            // read grant the receiving app needs for the content Uri.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // getUriForFile throws if the file lies outside the provider's configured paths, and
            // nothing here catches it.
            uri = FileProvider.getUriForFile(context, String.format(decodeText("").intern(), context.getPackageName()), file);
        } else {
            // addFlags keeps the caller's flags and adds NEW_TASK on top of them.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, type);
    }

    public static Uri getFileUri(Context context, File file) {
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, String.format(decodeText("").intern(), context.getPackageName()), file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public static Uri getShareableUri(Context context, String path) {
        String lowerPath = path.toLowerCase();
        // Only paths whose lower-cased form starts with one of two decoded prefixes get a
        // FileProvider Uri, and only on API 24 and above; any failure falls back to Uri.parse of
        // the original, un-lowered path.
        if ((lowerPath.startsWith(decodeText("").intern())
          || lowerPath.startsWith(decodeText("").intern())) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return FileProvider.getUriForFile(context, String.format(decodeText("").intern(), context.getPackageName()), new File(path));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Uri.parse(path);
    }

    public static boolean requestMissingPermissions(Activity activity, String[] permissions) {
        boolean requestNeeded = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return requestNeeded;
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if ((ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                    || (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))) {
                missing.add(permission);
            }
        }
        if (missing.size() > 0) {
            // The request is asynchronous: true means a request was issued, and the outcome
            // arrives later in the activity's onRequestPermissionsResult under code 60542.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), 60542);
            requestNeeded = true;
        }
        return requestNeeded;
    }
}

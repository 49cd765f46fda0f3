package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

    public static void attachFileUri(Context mContext, Intent intent, File file, String type) {
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= 24 ) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(mContext, String.format(decodeText("").intern(), mContext.getPackageName()), file);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, type);
    }

    public static Uri getFileUri(Context mContext, File file) {
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= 24 ) {
            uri = FileProvider.getUriForFile(mContext, String.format(decodeText("").intern(), mContext.getPackageName()), file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public static Uri getShareableUri(Context mContext, String path) {
        String lpath = path.toLowerCase();
        if ((lpath.startsWith(decodeText("").intern())
          || lpath.startsWith(decodeText("").intern())) && Build.VERSION.SDK_INT >= 24) {
            try {
                return FileProvider.getUriForFile(mContext, String.format(decodeText("").intern(), mContext.getPackageName()), new File(path));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Uri.parse(path);
    }

    public static boolean requestMissingPermissions(Activity activity, String[] permissions) {
        boolean requestNeeded = false;
        if (Build.VERSION.SDK_INT < 23) {
            return requestNeeded;
        }
        ArrayList missings = new ArrayList();
        for (String permission : permissions) {
            if ((ContextCompat.checkSelfPermission(activity, permission) != 0)
                    || (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))) {
                missings.add(permission);
            }
        }
        if (missings.size() > 0) {
            ActivityCompat.requestPermissions(activity, (String[])missings.toArray(new String[missings.size()]), 60542);
            requestNeeded = true;
        }
        return requestNeeded;
    }
}

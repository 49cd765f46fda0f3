package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ResourceHelper {

    // Absolute paths stay; others are taken under the app's files folder.
    public static String resolvePath(Context context, String path) {
        if (new File(path).isAbsolute()) {
            return path;
        }
        return new File(context.getFilesDir(), path).getAbsolutePath();
    }

    // The bitmap in the file at path, else the asset of that name, else null.
    public static Bitmap loadBitmap(Context context, String path) {
        if (new File(path).isFile()) {
            return BitmapFactory.decodeFile(path);
        }
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    // The bitmap in the file at path, downscaled by powers of two to fit the display.
    public static Bitmap loadSampledBitmap(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int sampleSize = 1;
        while (options.outWidth / sampleSize > metrics.widthPixels || options.outHeight / sampleSize > metrics.heightPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}

package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    // Makes the folders of a path: the path itself when lastIsFolder is true, else its parent.
    public static boolean makeDirs(String path, boolean lastIsFolder) {
        File dir = lastIsFolder ? new File(path) : new File(new File(path).getParent());
        return dir.mkdirs();
    }

    public static boolean writeText(String path, String text) {
        try {
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // The text of the file, or null when it can't be read.
    public static String readText(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readFile(Context context, String path) {
        return readText(ResourceHelper.resolvePath(context, path));
    }

    public static boolean copyFile(String src, String dst, boolean overwrite) {
        try {
            if (overwrite) {
                Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.copy(new File(src).toPath(), new File(dst).toPath());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Asks the media scanner to add the file to the media library.
    public static void scanMedia(Context context, String path) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }
}

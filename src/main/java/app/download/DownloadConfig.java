/*
 * Holds the settings and live counter shared by the download system: target and cache directories,
 * limits for concurrent downloads, retries, queue and timeout, the auto-start flag, and the
 * Android context and owning manager. DownloadManager fills one instance and hands it to every
 * DownloadTask it creates, so all tasks read the same object.
 */
package app.download;

import android.content.Context;

public class DownloadConfig {

    /**
     * 文件下载路径
     */
    public String downloadDir = null;

    public String cacheDir = null;

    public String keyPrefix = decodeString("").intern();
    /**
     * 同时下载数
     */
    public int maxRunning = 3;

    public int maxRetry = 3;

    public int maxQueued = 3;

    public int timeoutMillis = 20000;
    /**
     * 当前正在下载的线程数
     */
    public volatile int runningCount = 0;

    public boolean autoStart = true;

    public Context context = null;

    public DownloadManager manager = null;

    private static String decodeString(String str) {
        StringBuilder ret = new StringBuilder();
        char[] array = str.toCharArray();
        for (int i = 0; i < array.length; i++) {
            switch (i % 4) {
                case 0:
                    ret.append((char) (array[i] ^ 0x3de2c));
                    break;
                case 1:
                    ret.append((char) (array[i] ^ 0x585525e0));
                    break;
                case 2:
                    ret.append((char) (array[i] ^ 0x1dac7d95));
                    break;
                default:
                    ret.append((char) ~array[i]);
            }
        }
        return ret.toString();
    }
}

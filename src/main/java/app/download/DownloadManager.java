/*
 * Queues file downloads and starts them on a background monitor thread, up to a limit on
 * concurrent downloads. The constructor fills a shared DownloadConfig and creates the directories.
 * createTask normalises the URL and folder, builds a DownloadTask, appends it to tasks under the
 * manager's lock and calls startMonitor. The monitor starts waiting tasks one at a time and exits
 * once none are left; a later createTask launches a fresh one. getTaskField and setTaskField read
 * and write task properties chosen by a string key.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import app.util.ResourceHelper;
import app.util.CommonUtils;
import app.util.FileUtil;

import com.iapp.qwertyuiopasdfghjklz.R;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;

public class DownloadManager {

    private DownloadConfig config = null;
    private Context appContext = null;

    public ArrayList<DownloadTask> tasks = new ArrayList<>();
    /**
     * True while a monitor thread is looping, so startMonitor returns early instead of launching a
     * second one.
     */
    private boolean running = true;


    public DownloadManager(Context context, String downloadDir, String cacheDir, int maxRunning, int maxRetry, int maxQueued, int timeoutMillis, boolean autoStart) {

        config = new DownloadConfig();
        // A separator is appended unconditionally here, whereas configure appends one only when it
        // is missing.
        config.downloadDir = downloadDir + File.separator;
        config.cacheDir = cacheDir + File.separator;
        config.maxRunning = maxRunning;
        config.maxRetry = maxRetry;
        config.maxQueued = maxQueued;
        config.timeoutMillis = timeoutMillis;
        config.autoStart = autoStart;
        config.context = context;
        config.manager = this;

        appContext = context;

        initDirectories();
    }

    /**
     * Turns an icon argument into a Bitmap, an Integer resource id or null. Bitmaps and Integers
     * pass through unchanged. Any other object is converted to text, and strings with certain
     * prefixes are loaded as bitmaps through ResourceHelper. A string matching a pattern is parsed
     * as an int, and anything else yields null.
     */
    private Object resolveIcon(Object icon) {
        if (icon instanceof Bitmap) {
            return icon;
        } else if (icon instanceof Integer) {
            return icon;
        } else {
            String path = String.valueOf(icon);
            if (path.startsWith(decodeString("").intern())) {
                return ResourceHelper.loadBitmap(appContext, ResourceHelper.resolvePath(appContext, path));
            } else if (path.startsWith(decodeString("").intern()) ||
                    path.startsWith(decodeString("").intern())) {
                return ResourceHelper.loadBitmap(appContext, ResourceHelper.resolvePath(appContext, path));
            } else if (path.matches(decodeString("").intern())) {
                return Integer.parseInt(path);
            } else {
                return null;
            }
        }
    }

    /**
     * 创建下载相关目录；
     */
    private void initDirectories() {
        FileUtil.makeDirs(config.downloadDir, true);
        FileUtil.makeDirs(config.cacheDir, true);

        // Leaves the flag false after setup so that the first startMonitor call goes ahead instead
        // of returning early.
        running = false;
    }

    /**
     * 解码一个字符串
     *
     * @param str 要解码的字符串
     * @return 解码后的字符串
     */
    private static String decodeString(String str) {
        StringBuilder ret = new StringBuilder();
        char[] array = str.toCharArray();
        for (int i = 0; i < array.length; i++) {
            switch (i % 4) {
                case 0:
                    ret.append((char) (array[i] ^ 0x35c95));
                    break;
                case 1:
                    ret.append((char) (array[i] ^ 0x58297d8c));
                    break;
                case 2:
                    ret.append((char) (array[i] ^ 0x4f016024));
                    break;
                default:
                    ret.append((char) ~array[i]);
            }
        }
        return ret.toString();
    }

    /**
     * 新加一个下载任务
     *
     * @param url       下载url
     * @param fileName  文件的大致名称
     * @param tag       用户标签
     * @return 下载任务
     */
    public DownloadTask addTask(String url, String fileName, Object tag) {
        // The file name is also used as the title.
        return addTaskWithIcon(url, fileName, fileName, tag);
    }

    /**
     * 新加一个下载任务，图标按文件扩展名选择
     *
     * @param url       下载url
     * @param fileName  文件的大致名称
     * @param title     标题
     * @param tag       用户标签
     * @return 下载任务
     */
    public DownloadTask addTaskWithIcon(String url, String fileName, String title, Object tag) {
        int iconId;

        // The checks run in order and the first matching ending wins, so a new ending must be
        // placed above any shorter suffix it contains. A name that matches nothing gets the
        // generic object icon.
        if (fileName.endsWith(decodeString("").intern()) || fileName.endsWith(decodeString("").intern()) ||
                fileName.endsWith(decodeString("").intern())) {
            iconId = R.mipmap.img_list_zip;
        } else if (fileName.endsWith(decodeString("").intern())) {
            iconId = R.mipmap.img_list_mp3;
        } else if (fileName.endsWith(decodeString("").intern())) {
            iconId = R.mipmap.img_list_mp4;
        } else if (fileName.endsWith(decodeString("").intern())) {
            iconId = R.mipmap.img_list_xml;
        } else if (fileName.endsWith(decodeString("").intern())) {
            iconId = R.mipmap.img_list_txt;
        } else if (fileName.endsWith(decodeString("").intern()) || fileName.endsWith(decodeString("").intern())) {
            iconId = R.mipmap.img_list_myu;
        } else if (fileName.endsWith(decodeString("").intern())) {
            iconId = android.R.drawable.sym_def_app_icon;
        } else if (fileName.endsWith(decodeString("").intern())) {
            iconId = R.mipmap.img_list_myu;
        } else {
            iconId = R.mipmap.img_list_object;
        }

        // Files from this path always go to the cache directory, not downloadDir, and the notify
        // flag is taken from autoStart.
        return createTask(url, config.cacheDir, fileName, title, iconId, config.autoStart, tag);
    }

    /**
     * 新加一个下载任务
     *
     * @param url       下载url
     * @param fileName  文件的大致名称
     * @param title     标题
     * @param icon      图标
     * @param tag       用户标签
     * @return 下载任务
     */
    public DownloadTask addTaskWithOptions(String url, String fileName, String title, Object icon, Object tag) {
        return createTask(url, config.cacheDir, fileName, title, icon, config.autoStart, tag);
    }

    /**
     * 创建下载任务，加入任务列表并启动监控线程
     *
     * @param url        下载文件的URL
     * @param folder     文件所在目录
     * @param fileName   文件名
     * @param title      标题
     * @param icon       文件的图标
     * @return 下载任务，创建失败时为null
     */
    public DownloadTask createTask(String url, String folder, String fileName, String title, Object icon, boolean notify, Object tag) {
        // Works on a copy, so the caller's url is not changed by the marker replacement or the
        // encoding below.
        String urlcopy = url;
        String symbol = decodeString("").intern();
        if (urlcopy.contains(symbol)) {
            urlcopy = urlcopy.replace(symbol, decodeString("").intern());
        }

        // A byte count above the char count in the platform charset (UTF-8 on Android) means some
        // chars need several bytes. Only those chars are percent-encoded with Uri.encode, and
        // single-byte chars are kept. For example, 10 ASCII chars plus one two-byte char give 12
        // bytes against 11 chars, so only that one char is encoded.
        if (urlcopy.getBytes().length != urlcopy.length()) {
            StringBuilder sb = new StringBuilder();
            char[] chars = urlcopy.toCharArray();
            for (char thisChar : chars) {
                String s = String.valueOf(thisChar);
                if (s.getBytes().length == 1) {
                    sb.append(thisChar);
                } else {
                    sb.append(Uri.encode(s));   //编码
                }
            }
            urlcopy = sb.toString();
        }
        // Backslashes become forward slashes and a trailing separator is ensured, so a file name
        // can be appended directly. makeDirs then creates the folder.
        folder = folder.replace('\\', '/');
        if (!folder.endsWith(decodeString("").intern())) {
            folder += File.separator;
        }

        FileUtil.makeDirs(folder, true);

        DownloadTask task = null;

        // The hash is taken of the lower-cased URL, so two URLs that differ only in letter case
        // get the same temporary name.
        String tempName = CommonUtils.hashString(urlcopy.toLowerCase());

        // A malformed URL is only logged. The method then returns null, and nothing is queued or
        // started.
        try {
            task = new DownloadTask(config, 0, urlcopy, folder, fileName, tempName, tag, title, resolveIcon(icon), notify);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (task != null) {
            // Adding the task and setting its index under the manager's lock keeps both consistent
            // with the monitor, which walks the list under the same lock. The index is the task's
            // list position at insertion time.
            synchronized (this) {
                tasks.add(task);

                task.index = tasks.size() - 1;
            }

            // Ensures a monitor is looping, so the new task will be picked up.
            startMonitor();
        }

        return task;
    }

    /**
     * 得到下载线程的某个属性对象
     *
     * @param task 下载任务
     * @param name   属性名
     * @return 下载线程的某个属性
     */
    public Object getTaskField(DownloadTask task, String name) {

        // Each key is compared in turn, and the matching field is returned, with primitives boxed.
        // An unknown name returns null.
        if (name.equals(decodeString("").intern())) {
            return task.index;
        }

        if (name.equals(decodeString("").intern())) {
            return task.url;
        }
        if (name.equals(decodeString("").intern())) {
            return task.filePath;
        }
        if (name.equals(decodeString("").intern())) {
            return task.fileName;
        }
        if (name.equals(decodeString("").intern())) {
            return task.folder;
        }
        if (name.equals(decodeString("").intern())) {
            return task.baseName;
        }
        if (name.equals(decodeString("").intern())) {
            return task.totalBytes;
        }
        if (name.equals(decodeString("").intern())) {
            return task.downloaded;
        }
        if (name.equals(decodeString("").intern())) {
            return task.speed;
        }
        if (name.equals(decodeString("").intern())) {
            return task.progress;
        }
        if (name.equals(decodeString("").intern())) {
            return task.state;
        }
        if (name.equals(decodeString("").intern())) {
            return task.notifyEnabled;
        }
        if (name.equals(decodeString("").intern())) {
            return task.tag;
        }
        if (name.equals(decodeString("").intern())) {
            return task.title;
        }
        if (name.equals(decodeString("").intern())) {
            return task.icon;
        }

        return null;
    }

    /**
     * 动态加载下载线程
     */
    public synchronized void startMonitor() {
        // The method is synchronized, so the check and the set below happen together and
        // concurrent callers launch at most one monitor.
        if (running) {
            return;
        }

        running = true;

        Thread monitor = new Thread() {
            private static String decodeString(String str) {
                StringBuilder ret = new StringBuilder();
                char[] array = str.toCharArray();
                for (int i = 0; i < array.length; i++) {
                    switch (i % 4) {
                        case 0:
                            ret.append((char) (array[i] ^ 0x2af34));
                            break;
                        case 1:
                            ret.append((char) (array[i] ^ 0x56bd770c));
                            break;
                        case 2:
                            ret.append((char) (array[i] ^ 0xad94b503));
                            break;
                        default:
                            ret.append((char) ~array[i]);
                    }
                }
                return ret.toString();
            }

            @Override
            public void run() {
                // When slots are free, each pass starts at most one task and then sleeps 300 ms.
                // With free slots, five waiting tasks therefore need five passes, which is about
                // 1.2 s of sleeping. When runningCount has reached maxRunning, the pass only
                // sleeps.
                while (running) {
                    if (config.runningCount < config.maxRunning) {
                        synchronized (DownloadManager.this) {
                            /*每轮只启动一个等待中的任务，没有则退出*/
                            boolean exit = true;
                            Iterator<DownloadTask> it = tasks.iterator();
                            while (it.hasNext()) {
                                DownloadTask task = it.next();
                                // Skips tasks that are already started or finished. Setting state
                                // 1 before start, under the lock, stops the next pass from picking
                                // the same task again.
                                if (task.state != 0 || task.finished) {
                                    continue;
                                }
                                task.state = 1;
                                task.start();
                                exit = false;
                                break;
                            }
                            // No task is waiting, so running is cleared and the thread ends, which
                            // lets a later startMonitor launch a new monitor.
                            if (exit) {
                                running = false;
                                return;
                            }
                        }
                    }
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // An interruption is only logged, and the loop keeps running.
                        e.printStackTrace();
                    }
                }
            }
        };
        // The thread id is appended to a fixed prefix, so each monitor thread gets a distinct
        // name.
        monitor.setName(decodeString("").intern() + monitor.getId());
        monitor.start();
    }

    /**
     * 设置下载线程的某个值
     *
     * @param task 下载任务
     * @param name   属性名
     * @param value  设置的值
     */
    public void setTaskField(DownloadTask task, String name, Object value) {
        // Dispatches on the key, and unknown keys are ignored. For state, the value's text is
        // parsed as an int and passed through setState, and a non-numeric value throws
        // NumberFormatException.
        if (name.equals(decodeString("").intern())) {
            task.setState(Integer.parseInt(String.valueOf(value)));
        } else if (name.equals(decodeString("").intern())) {
            // Only Boolean true enables notification. Any other value, including the string form
            // of true, disables it, and a null value throws NullPointerException.
            task.notifyEnabled = value.equals(true);
        } else if (name.equals(decodeString("").intern())) {
            task.tag = value;
        } else if (name.equals(decodeString("").intern())) {
            task.title = String.valueOf(value);
            // The display name is rebuilt by wrapping the new title in a fixed prefix and suffix.
            task.name = decodeString("").intern() + task.title + decodeString("").intern();
        } else if (name.equals(decodeString("").intern())) {
            // The icon goes through resolveIcon, so a path or numeric string is converted the same
            // way as at creation.
            task.icon = resolveIcon(value);
        }
    }

    /**
     * 对下载类进行配置
     *
     * @param downloadDir   指定文件的下载路径
     * @param cacheDir      缓存路径
     * @param maxRunning    同时下载多少个
     */
    public void configure(String downloadDir, String cacheDir, int maxRunning, int maxRetry, int maxQueued, int timeoutMillis, boolean autoStart) {

        // Both paths are normalised to forward slashes with a trailing separator before they are
        // stored and created. The new limits reach the monitor on its next pass, because it reads
        // the same config object.
        downloadDir = downloadDir.replace('\\', '/');
        if (!downloadDir.endsWith(decodeString("").intern())) {
            downloadDir += File.separator;
        }

        cacheDir = cacheDir.replace('\\', '/');
        if (!cacheDir.endsWith(decodeString("").intern())) {
            cacheDir += File.separator;
        }

        config.downloadDir = downloadDir;
        config.cacheDir = cacheDir;

        FileUtil.makeDirs(downloadDir, true);
        FileUtil.makeDirs(cacheDir, true);

        config.maxRunning = maxRunning;
        config.maxRetry = maxRetry;
        config.maxQueued = maxQueued;
        config.timeoutMillis = timeoutMillis;
        config.autoStart = autoStart;
    }
}

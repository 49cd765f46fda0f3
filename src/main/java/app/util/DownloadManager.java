/*
 * Downloads a queue of URLs to files using a bounded number of worker threads. Callers queue tasks
 * with addTask or addTaskWithPath, and each task is stored as a HashMap in the shared tasks list.
 * The caller then sets a listener and calls start, whose scheduler thread polls once a second and
 * passes each pending task to startTask while fewer than maxConcurrent workers run. Each worker
 * calls downloadFile, writes the resulting state and path back into its task map and reports them
 * to the listener. activeCount, changed under the manager's lock, links the workers to the
 * scheduler, which calls listener.complete after it stops and the count reaches zero.
 */
package app.util;

import android.net.Uri;

import com.iapp.interfaces.OnFileDownStatusListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class DownloadManager {
    /**
     * Upper bound on worker threads the scheduler lets run at once; the three-argument-plus
     * constructor can replace it.
     */
    private int maxConcurrent = 3;
    /**
     * Connect timeout in milliseconds, applied to every connection this class opens.
     */
    private int connectTimeout = 25000;

    private boolean running = false;
    private boolean forceRedownload = false;

    /**
     * Incremented by startTask before a worker starts and decremented when the worker finishes;
     * the scheduler reads it to decide whether another task may start.
     */
    private volatile int activeCount = 0;

    private String tempDir;
    private String saveDir;
    
    public Object resultTag = null;
    public Object completeTag = null;

    private ArrayList<HashMap<Object, Object>> tasks = new ArrayList<>();

    private OnFileDownStatusListener listener;

    private HashMap<Object, Object> taskParams;

    /**
     * Normalizes backslashes to slashes, appends File.separator when the path lacks the decoded
     * suffix, and uses the one directory both for temporary files and for saved files.
     */
    public DownloadManager(String saveDir) {
        saveDir = saveDir.replace('\\', '/');

        if (!saveDir.endsWith(decode("").intern()))
            saveDir += File.separator;

        this.tempDir = this.saveDir = saveDir;
        FileUtil.makeDirs(this.saveDir, true);
    }

    public DownloadManager(String tempDir, String saveDir) {
        tempDir = tempDir.replace('\\', '/');

        if (!tempDir.endsWith(decode("").intern()))
            tempDir += File.separator;

        saveDir = saveDir.replace('\\', '/');

        if (!saveDir.endsWith(decode("").intern()))
            saveDir += File.separator;

        this.tempDir = tempDir;
        this.saveDir = saveDir;
        FileUtil.makeDirs(this.tempDir, true);
        FileUtil.makeDirs(this.saveDir, true);
    }
    /**
     * Same path handling as the two-directory constructor, and also sets the concurrency limit,
     * the connect timeout and whether files that already exist are downloaded again.
     */
    public DownloadManager(String tempDir, String saveDir, int concurrent, int timeout, boolean forceRedownload) {
        tempDir = tempDir.replace('\\', '/');

        if (!tempDir.endsWith(decode("").intern()))
            tempDir += File.separator;

        saveDir = saveDir.replace('\\', '/');

        if (!saveDir.endsWith(decode("").intern()))
            saveDir += File.separator;

        this.tempDir = tempDir;
        this.saveDir = saveDir;
        this.maxConcurrent = concurrent;
        this.connectTimeout = timeout;
        this.forceRedownload = forceRedownload;
        FileUtil.makeDirs(this.tempDir, true);
        FileUtil.makeDirs(this.saveDir, true);
    }
    
    // decodes the obfuscated string constants of this class
    private static String decode(String str) {
		// Each char is XORed with a key chosen by its position modulo 4, and every fourth char is
		// bitwise complemented instead; the char cast keeps only the low 16 bits of each key.
		StringBuilder sb = new StringBuilder();
        char[] charArray = str.toCharArray();
        for (int i=0; i<charArray.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char)(charArray[i] ^ 0x5187f)); break;
                case 1:
                    sb.append((char)(charArray[i] ^ 0x59ede1e2)); break;
                case 2:
                    sb.append((char)(charArray[i] ^ 0xe1b9f743)); break;
                default:
                    sb.append((char) ~charArray[i]);
            }
        }
		return sb.toString();
	}
    
    /**
     * Returns 0 after a fresh download, 1 when the existing file already matches the remote
     * length, -2 when the HTTP status is rejected, and -1 on any other failure.
     */
    private int downloadFile(String urlString, String filepath, boolean forceDownload) {
        File file = new File(filepath);
        int downloadState = -1;
        
        URLConnection connection = null;
        URL url = null;
		try
		{
            url = new URL(urlString);
            connection = url.openConnection();
            connection.setConnectTimeout(connectTimeout);

            // The cast requires an HTTP or HTTPS URL. A code of -1 (no valid status line) is let
            // through, so are 200 to 399, and anything else returns -2; for example 404 gives -2
            // and 302 proceeds.
            final int statusCode = ((HttpURLConnection) connection).getResponseCode();
            if (statusCode != -1 && (statusCode < 200 || statusCode >= 400)) {
                ((HttpURLConnection) connection).disconnect();
                return -2;
            }
            
            // Without forceDownload, an existing file is kept when its length equals the remote
            // length. For example, a header of 2048 and a 2048-byte local file return 1 without
            // reading the body.
            if (!forceDownload && file.exists()) {
                int size = connection.getContentLength();

                // Falls back in order: the HttpURLConnection length, a named header parsed as an
                // int, then a second request through fetchContentLength.
                if (size == -1) {
                    size = ((HttpURLConnection) connection).getContentLength();
                    if (size == -1) {
                        String length = connection.getHeaderField(decode("").intern());
                        if (length!=null)
                            size = Integer.parseInt(length);
                        if (size == -1)
                            size = fetchContentLength(url);
                    }
                }
                if (size==file.length()) {
                    ((HttpURLConnection) connection).disconnect();
                    return 1;
                }
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
		// connection stays null only when the URL could not be built or opened; an IOException
		// from getResponseCode falls through to getInputStream, whose failure returns -1.
		if (connection == null)
            return -1;
        
		InputStream in = null;
		OutputStream os = null;
        
        try {
            in = connection.getInputStream();
        }
        catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        // The random long in the name keeps concurrent workers that share tempDir from picking the
        // same temporary file in practice.
        File tmpFile = new File(tempDir + decode("").intern() + new Random().nextLong() + decode("").intern());
        
		try
		{
            tmpFile.createNewFile();
		}
        catch (IOException e)
        {
            e.printStackTrace();
            try {
                in.close();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }

            return -1;
        }
		
        // Copies in 1 KB chunks until read returns -1, and downloadState becomes 0 only after the
        // whole stream is copied; a failed copy deletes the partial temporary file.
        try {
            final byte[] buffer = new byte[1024];
            os = new FileOutputStream(tmpFile);
            int n;
            
            while ( ( n = in.read( buffer ) ) != -1 ) {
                os.write( buffer, 0, n );
            }
            downloadState = 0;
        }
        catch (IOException ex )  {
            ex.printStackTrace();

            try {
                tmpFile.delete();
            } catch (Exception ignored) {
                ex.printStackTrace();
            }
        }
        finally {
            if ( os != null ) {
                try 
                {
                    os.close();
                }
                catch ( IOException e) {
                    e.printStackTrace();
                }
            }

            if ( in != null ) {
                try {
                    in.close();
                } catch ( IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // The target is deleted before the rename so renameTo does not meet an existing file. If
        // the rename still fails, for example when tempDir and the save path are on different file
        // systems, the temporary file is removed and the result becomes -1.
        if ( downloadState == 0 ) {
            if ( file.exists() )
                file.delete();
            try
            {
                if (!tmpFile.renameTo(file)) {
                    tmpFile.delete();
                    downloadState = -1;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        return downloadState;
    }

    /**
     * Runs one task on its own thread; activeCount is raised on the calling thread before start,
     * so the scheduler's next limit check already counts this worker.
     */
    private void startTask(final int taskPosition) {
        Thread t = new Thread() {
            private static String decodeTaskString(String str) {
                StringBuilder sb = new StringBuilder();
                char[] charArray = str.toCharArray();
                for (int i=0; i<charArray.length; i++) {
                    switch (i % 4) {
                        case 0:
                            sb.append((char)(charArray[i] ^ 0x30cbc)); break;
                        case 1:
                            sb.append((char)(charArray[i] ^ 0x56db7449)); break;
                        case 2:
                            sb.append((char)(charArray[i] ^ 0x1734add1)); break;
                        default:
                            sb.append((char) ~charArray[i]);
                    }
                }
                return sb.toString();
            }

            @Override
            public void run() {
                HashMap<Object, Object> task = tasks.get(taskPosition);
                String url = (String) task.get(decodeTaskString("").intern());
                String savePath = (String) task.get(decodeTaskString("").intern());
                
                // With no stored path, the target is built from saveDir and the name and extension
                // that CommonUtils derives from the URL; a given path only has its directories
                // created.
                if (savePath == null)
                    savePath = saveDir + CommonUtils.getFileNameWithoutExtension(url) + "" + CommonUtils.getFileExtension(url);
                else
                    FileUtil.makeDirs(savePath, false);

                int state;
                // When this entry equals Boolean.TRUE the download always runs. Otherwise an
                // existing file yields state 1 with no network access.
                if (task.get(decodeTaskString("").intern()).equals(Boolean.TRUE))
                    state = downloadFile(url, savePath, forceRedownload);
                else {
                    File file = new File(savePath);
                    if (file.exists())
                        state = 1;
                    else {
                        state = downloadFile(url, savePath, forceRedownload);
                    }
                }

                // The state is always stored; the save path is stored only for the success states
                // 0 and 1.
                tasks.get(taskPosition).put(decodeTaskString("").intern(), state);
                if (state >= 0)
                    tasks.get(taskPosition).put(decodeTaskString("").intern(), savePath);

                // The listener is called on this worker thread with the task's list index, so it
                // must have been set before start.
                listener.resultStatus(taskPosition, state, resultTag);
                synchronized (DownloadManager.this) {
                    activeCount--;
                }
            }
        };
        
        t.setName(decode("").intern() + t.getId());
        synchronized (this) {
            activeCount++;
        }
        t.start();
    }

    /**
     * Opens a second connection with an extra request property to learn the length, and returns -1
     * when neither the content length nor the named header gives one.
     */
    private int fetchContentLength(URL url) {
        int size = -1;
		try {
			URLConnection conn = url.openConnection();
			conn.setRequestProperty(decode("").intern(), decode("").intern());
			conn.setConnectTimeout(connectTimeout);
			
            size = conn.getContentLength();

            if (size == -1) {
                String length = conn.getHeaderField(decode("").intern());
                if (length!=null)
                    size = Integer.parseInt(length);
            }
            ((HttpURLConnection) conn).disconnect();
            return size;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return size;
    }
    
    /**
     * Replaces one decoded substring of the URL with another, then percent-encodes it. Unlike
     * addTaskWithPath, it stores null where that method stores savePath.
     */
    public void addTask(String url, int type, Object taskObject) {
        String target = decode("").intern();
        if (url.contains(target)) {
            url = url.replace(target, decode("").intern());
        }
        // percent-encode every character that does not fit in a single byte
        if (url.getBytes().length!=url.length()) {
            char text[] = url.toCharArray();
            String newText = "";
            for (char c : text) {
                String ch = String.valueOf(c);
                if (ch.getBytes().length==1)
                    newText += c;
                else
                    newText += Uri.encode(ch);
            }
            url = newText;
        }
        // A new map is made on each call, so the taskParams field only points at the latest task
        // while the list holds all of them.
        taskParams = new HashMap<>();
        taskParams.put(decode("").intern(), url);
        taskParams.put(decode("").intern(), type);
        taskParams.put(decode("").intern(), taskObject);
        taskParams.put(decode("").intern(), null);
        taskParams.put(decode("").intern(), false);
        // -3 marks a task that has not been started yet
        taskParams.put(decode("").intern(), -3);
        
        tasks.add(taskParams);
    }
    
    /**
     * Creates the directories for savePath now, when the task is queued, and otherwise builds the
     * task the same way as addTask.
     */
    public void addTaskWithPath(String url, int type, Object taskObject, String savePath) {
        String target = decode("").intern();
        if (url.contains(target)) {
            url = url.replace(target, decode("").intern());
        }
        // percent-encode every character that does not fit in a single byte
        if (url.getBytes().length!=url.length()) {
            char text[] = url.toCharArray();
            String newText = "";
            for (char c : text) {
                String ch = String.valueOf(c);
                if (ch.getBytes().length==1)
                    newText += c;
                else
                    newText += Uri.encode(ch);
            }
            url = newText;
        }
        FileUtil.makeDirs(savePath, false);
        
        taskParams = new HashMap<>();
        taskParams.put(decode("").intern(), url);
        taskParams.put(decode("").intern(), type);
        taskParams.put(decode("").intern(), taskObject);
        taskParams.put(decode("").intern(), savePath);
        taskParams.put(decode("").intern(), false);
        taskParams.put(decode("").intern(), -3);
        
        tasks.add(taskParams);
    }

    /**
     * Returns the live list that worker threads write states and paths into, not a copy.
     */
    public ArrayList<HashMap<Object, Object>> getTasks() {
        return tasks;
    }
    
    public void setListener(OnFileDownStatusListener listener) {
        this.listener = listener;
    }
    
    /**
     * Returns false without starting a second scheduler while one is running; tasks added after
     * the scheduler stops wait for another call.
     */
    public boolean start() {
        if (running)
            return false;

        running = true;

        Thread t = new Thread() {
            private static String decodeSchedulerString(String str) {
                StringBuilder sb = new StringBuilder();
                char[] charArray = str.toCharArray();
                for (int i=0; i<charArray.length; i++) {
                    switch (i % 4) {
                        case 0:
                            sb.append((char)(charArray[i] ^ 0x46438)); break;
                        case 1:
                            sb.append((char)(charArray[i] ^ 0x58814be7)); break;
                        case 2:
                            sb.append((char)(charArray[i] ^ 0xba9da7d5)); break;
                        default:
                            sb.append((char) ~charArray[i]);
                    }
                }
                return sb.toString();
            }

            @Override
            public void run() {
                int completeCount = 0;
                // Each pass starts pending tasks in list order until the limit is reached. With a
                // limit of 3 and five pending tasks, the first pass starts three, breaks at the
                // fourth and leaves scannedAll false. Later passes start the rest as workers
                // finish.
                while (running) {
                    if (activeCount < maxConcurrent) {
                        boolean scannedAll = true;
                        for (int index=0; index<tasks.size(); index++) {
                            if (activeCount >= maxConcurrent) {
                                scannedAll = false;
                                break;
                            }
                            if (tasks.get(index).get(decodeSchedulerString("").intern()).equals(-3)) {
                                // -4 marks a task that has been started
                                tasks.get(index).put(decodeSchedulerString("").intern(), -4);
                                startTask(index);
                                // Counts tasks started by this scheduler, which is the number
                                // later passed to complete.
                                completeCount++;
                            }
                        }

                        // every task has been handed out, stop scheduling
                        if (scannedAll)
                            running = false;
                    }
                    
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Polls once a second until every worker has decremented activeCount, so complete
                // is reported only after the last resultStatus call.
                while (activeCount>0) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                listener.complete(completeCount, completeTag);
            }
        };
        t.setName(decode("").intern() + t.getId());
        t.start();

        return true;
    }
}

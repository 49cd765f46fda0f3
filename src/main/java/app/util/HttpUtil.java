/*
 * Issues HTTP and HTTPS requests through HttpURLConnection: file downloads that stream into a
 * temporary file which then replaces the target, text requests with optional POST bodies, proxies,
 * custom headers and cookies, multipart uploads of fields and local files, and an Intent that
 * carries a shareable URI for a local path. The text and option-driven download paths share one
 * flow. A connection is opened with default headers and its request headers are captured. A body
 * writer then applies TLS settings, turns off automatic redirects and connects, and a loop follows
 * up to nine 3xx responses by hand, carrying headers and stored cookies only where
 * openRedirectConnection allows. Cookies live in one lazily created, process-wide CookieManager:
 * redirect responses always feed it, successful responses feed it when storeCookies is set, and
 * getCookieString can read it or drop it. Caught failures are printed and reported as null or -1.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

public class HttpUtil {
    /**
     * Shared by every request in the process; null until getCookieManager first runs, and set back
     * to null by getCookieString's reset case so the next use starts with an empty store.
     */
    private static CookieManager mCookieManager;

    /**
     * Picks the first package in a decoded list that has a launch intent and reuses that launch
     * intent, adding the decoded action and category. When no package has one, a bare intent with
     * only the action is built. In every case the data is the shareable URI for path.
     */
    public static Intent openIntent(Context context, String path) {
        Intent intent;
        String intentAction = decodeString("").intern();
        // Without a context no package lookup is possible, so the intent gets only the action and
        // the URI.
        if (context == null) {
            intent = new Intent();
            intent.setAction(intentAction);
            intent.setData(FileUriHelper.getShareableUri(context, path));
            return intent;
        }
        // Package names come from splitting one decoded string on a decoded separator; their order
        // sets the priority.
        String[] packages = decodeString("").intern().split(decodeString("").intern());
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntent = null;
        int length = packages.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            }
            intent = packageManager.getLaunchIntentForPackage(packages[i]);
            if (intent != null) {
                launchIntent = intent;
                break;
            }
            i++;
            // Here intent is null, so launchIntent stays null until some package matches.
            launchIntent = intent;
        }
        if (launchIntent != null) {
            intent = launchIntent;
            intent.setAction(intentAction);
            intent.addCategory(decodeString("").intern());
        } else {
            intent = new Intent();
            intent.setAction(intentAction);
        }
        intent.setData(FileUriHelper.getShareableUri(context, path));
        return intent;
    }

    /**
     * Returns 1 when an existing file is kept, 0 after a full download replaced the target, and -1
     * when the connection, the stream or the temporary file fails. The body is streamed into a
     * sibling temporary file first, so a failed transfer leaves any earlier target in place. A
     * null URL throws out of this method, since only MalformedURLException and IOException are
     * caught.
     */
    public static int downloadFile(String urlString, String absPath, boolean overwrite) {
        int response = 0;
        FileUtil.makeDirs(absPath, false);
        File file = new File(absPath);
        // The temporary name is the parent directory plus a random long between two decoded
        // pieces, so the copy sits beside the target and the later rename stays within one
        // directory.
        File fileCopy = new File(file.getParent() + decodeString("").intern() + new Random().nextLong() + decodeString("").intern());
        OutputStream outputStream = null;
        URLConnection urlConn = null;
        try {
            urlConn = new URL(encodeUrl(urlString)).openConnection();
            if (urlConn instanceof HttpsURLConnection) {
                configureSsl((HttpsURLConnection) urlConn);
            }
            // Keeps the file and returns 1 only if it exists, overwrite is false and the server's
            // length equals the file's. An unknown length is reported as -1 and never equals a
            // file length, so a 100-byte file served with no length is fetched again.
            if (!(!file.exists() || overwrite || urlConn.getContentLength() != file.length())) {
                return 1;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null connection here means URL parsing or opening failed above.
        if (urlConn == null) {
            return -1;
        }
        InputStream inputStream;
        try {
            // This connection keeps the library's default redirect handling, unlike the
            // hand-followed redirects elsewhere in this class; for HTTP, an error status makes
            // getInputStream throw, which gives -1.
            inputStream = urlConn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        try {
            fileCopy.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                inputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return -1;
        }
        try {
            // Copies in 1024-byte chunks; read returns -1 only at the end of the stream.
            byte[] buf = new byte[1024];
            outputStream = new FileOutputStream(fileCopy);
            while (true) {
                int length = inputStream.read(buf);
                if (length == -1) {
                    break;
                }
                outputStream.write(buf, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fileCopy.delete();
            } catch (Exception e1) {
                e.printStackTrace();
            }
            // Marks failure so that the target is left alone below.
            response = -1;
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only a complete copy replaces the target: the old file is deleted first and the copy is
        // renamed into its place.
        if (response == 0) {
            if (file.exists()) {
                file.delete();
            }
            try {
                fileCopy.renameTo(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Uses the same return codes as downloadFile, but the request goes through the shared header,
     * body and redirect steps. That lets it POST postData, send custom headers and cookies, and
     * follow redirects, and any final status other than 200 gives -1. Unlike downloadFile, the
     * keep-the-file check runs only after the request has been answered.
     */
    public static int downloadFileWithOptions(String urlString, String absPath, boolean overwrite, String postData, String charset, String cookieString, boolean storeCookies, String customHeaders) {
        FileUtil.makeDirs(absPath, false);
        File file = new File(absPath);
        File fileCopy = new File(file.getParent() + decodeString("").intern() + new Random().nextLong() + decodeString("").intern());
        URL urlObject = null;
        InputStream contentStream = null;
        OutputStream out = null;
        try {
            urlObject = new URL(encodeUrl(urlString));
            HttpURLConnection urlConnection = openConfiguredConnection(urlObject);
            // customHeaders is split on a decoded separator into name=value entries, each cut at
            // its first '=' and trimmed: " A = x=y " gives name A and value x=y. Entries with no
            // '=' are skipped.
            if (customHeaders != null) {
                String[] headers = customHeaders.split(decodeString("").intern());
                for (int i = 0; i < headers.length; i++) {
                    int index = headers[i].indexOf('=');
                    if (index != -1) {
                        urlConnection.setRequestProperty(headers[i].substring(0, index).trim(), headers[i].substring(index + 1).trim());
                    }
                }
            }
            // An explicit cookie string wins; stored cookies are attached only when none is given
            // and storeCookies is set.
            if (cookieString != null) {
                urlConnection.setRequestProperty(decodeString("").intern(), cookieString);
            } else if (storeCookies) {
                attachCookies(urlConnection, urlObject.toURI());
            }
            // Captured before writeRequestBody connects, because request properties can't be read
            // once a connection is connected; same-host redirects reuse them.
            Map<String, List<String>> headers = urlConnection.getRequestProperties();
            writeRequestBody(urlConnection, postData, charset);
            int responseCode = urlConnection.getResponseCode();
            int nRedirects = 0;
            // nRedirects 0 through 8 pass the test, so at most nine redirects are followed. If the
            // ninth still answers 3xx, the status is not 200 and -1 is returned.
            while (responseCode >= 300 && responseCode < 400 && nRedirects <= 8) {
                // Cookies from each redirect response are stored whatever storeCookies says, and
                // attachCookies sends them on the next hop.
                getCookieManager().put(urlObject.toURI(), urlConnection.getHeaderFields());
                String newUrl = urlConnection.getHeaderField(decodeString("").intern());
                // A 3xx with no location header ends the loop and, not being 200, fails.
                if (newUrl == null) {
                    break;
                }
                // Relative targets are resolved against the current URL and then passed through
                // encodeUrl again.
                newUrl = UrlUtil.resolve(urlObject.toURI(), newUrl);
                urlObject = new URL(encodeUrl(newUrl));
                urlConnection.disconnect();
                urlConnection = openRedirectConnection(urlObject, null, urlConnection, headers);
                attachCookies(urlConnection, urlObject.toURI());
                // Redirect hops carry no body, so they use the connection's default method rather
                // than the POST.
                writeRequestBody(urlConnection, null, charset);
                responseCode = urlConnection.getResponseCode();
                nRedirects++;
            }
            // Any other final code, 201 and 204 included, counts as failure.
            if (responseCode != 200) {
                return -1;
            }
            if (storeCookies) {
                getCookieManager().put(urlObject.toURI(), urlConnection.getHeaderFields());
            }
            contentStream = urlConnection.getInputStream();
            // The same keep-the-file test as in downloadFile; the already opened stream is closed
            // before 1 is returned.
            if (file.exists() && !overwrite && urlConnection.getContentLength() == file.length()) {
                if (contentStream != null) {
                    contentStream.close();
                }
                return 1;
            }
            fileCopy.createNewFile();
            byte[] buf = new byte[1024];
            out = new FileOutputStream(fileCopy);
            while (true) {
                int len = contentStream.read(buf);
                if (len == -1) {
                    break;
                }
                out.write(buf, 0, len);
            }
            // The target is swapped only after the whole body is copied; any exception deletes the
            // partial copy instead.
            if (file.exists()) {
                file.delete();
            }
            fileCopy.renameTo(file);
            contentStream.close();
            out.close();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                fileCopy.delete();
                if (out != null) {
                    out.close();
                }
                if (contentStream != null) {
                    contentStream.close();
                }
            } catch (Exception ex) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Opens without a proxy and sets two request properties with decoded names and values. Callers
     * add their own headers afterwards, and setRequestProperty replaces a value under the same
     * name.
     */
    private static HttpURLConnection openConfiguredConnection(URL urlObject) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();
        urlConnection.setRequestProperty(decodeString("").intern(), decodeString("").intern());
        urlConnection.setRequestProperty(decodeString("").intern(), decodeString("").intern());
        return urlConnection;
    }

    // a redirect is followed through the first request's proxy, with its timeouts;
    // its headers, cookies among them, go on only to the same host over the same or a safer scheme; elsewhere it gets the default ones
    private static HttpURLConnection openRedirectConnection(URL urlObject, Proxy proxy, HttpURLConnection first, Map<String, List<String>> headers) throws IOException {
        // A null proxy leaves routing to the platform's default selection.
        HttpURLConnection urlConnection = (HttpURLConnection) (proxy == null ? urlObject.openConnection() : urlObject.openConnection(proxy));
        urlConnection.setConnectTimeout(first.getConnectTimeout());
        urlConnection.setReadTimeout(first.getReadTimeout());
        URL from = first.getURL();
        if (urlObject.getHost().equalsIgnoreCase(from.getHost()) && (urlObject.getProtocol().equals(from.getProtocol()) || urlConnection instanceof HttpsURLConnection)) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                for (String value : header.getValue()) {
                    urlConnection.addRequestProperty(header.getKey(), value);
                }
            }
        } else {
            // These are the same two decoded defaults that openConfiguredConnection sets.
            urlConnection.setRequestProperty(decodeString("").intern(), decodeString("").intern());
            urlConnection.setRequestProperty(decodeString("").intern(), decodeString("").intern());
        }
        return urlConnection;
    }

    /**
     * Prepares, sends and connects a request, so on return the caller may read the status. It is
     * called for the first request and for each redirect hop, so every hop gets the TLS setup and
     * has automatic redirects turned off.
     */
    private static void writeRequestBody(HttpURLConnection urlConnection, String postData, String charset) throws IOException {
        if (urlConnection instanceof HttpsURLConnection) {
            configureSsl((HttpsURLConnection) urlConnection);
        }
        urlConnection.setUseCaches(false);
        // Automatic redirects stay off so the caller's loop can store cookies and filter headers
        // on each hop.
        urlConnection.setInstanceFollowRedirects(false);
        if (postData != null) {
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod(decodeString("").intern());
            // The trimmed text only decides the format; the untrimmed postData is what gets sent.
            String data = postData.trim();
            int begin = data.indexOf('{');
            String key = decodeString("").intern();
            // a body starting with '{' or '[' is sent as is, anything else as form fields
            if (begin == 0 || data.indexOf('[') == 0) {
                urlConnection.setRequestProperty(decodeString("").intern(), charset);
                // The content type is a decoded prefix with charset appended, and the writer below
                // encodes in that same charset.
                urlConnection.setRequestProperty(key, decodeString("").intern() + charset);
                PrintWriter out = new PrintWriter(new OutputStreamWriter(urlConnection.getOutputStream(), charset));
                // println adds the platform line separator after the body.
                out.println(postData);
                out.flush();
                out.close();
            } else {
                urlConnection.setRequestProperty(key, decodeString("").intern());
                OutputStream out = urlConnection.getOutputStream();
                // Form text is rewritten by one decoded replacement and then split on a decoded
                // delimiter into fields.
                String[] fields = postData.replace(decodeString("").intern(), decodeString("").intern()).split(decodeString("").intern());
                for (int i = 0; i < fields.length; i++) {
                    // Fields without the decoded marker are dropped. For the others, the name part
                    // up to and including the marker is written in the platform default charset,
                    // and only the value, after a decoded replacement, is written in charset.
                    int valIndex = fields[i].indexOf(decodeString("").intern());
                    if (valIndex != -1) {
                        String replacement = decodeString("").intern();
                        if (i == 0) {
                            out.write(fields[i].substring(0, valIndex + 1).getBytes());
                            out.write(fields[i].substring(valIndex + 1).replace(decodeString("").intern(), replacement).getBytes(charset));
                        } else {
                            // Fields after index 0 are joined with '&'.
                            out.write('&');
                            out.write(fields[i].substring(0, valIndex + 1).getBytes());
                            out.write(fields[i].substring(valIndex + 1).replace(decodeString("").intern(), replacement).getBytes(charset));
                        }
                    }
                }
                out.flush();
                out.close();
            }
        }
        // connect is called even without a body, so a request with no body is sent here as well.
        urlConnection.connect();
    }

    /**
     * Two decoded sentinel values change the meaning of the argument: one lists every stored
     * cookie, and the other drops the cookie manager and returns null. Any other value is parsed
     * as a URI, and only cookies matching it are listed. Each entry is name, decoded separator,
     * value and decoded terminator, so a non-empty result ends with a terminator and the result is
     * empty when nothing matches.
     */
    public static String getCookieString(String urlString) {
        if (urlString == null) {
            return null;
        }
        String nextItem = decodeString("").intern();
        String keyValueSeparator = decodeString("").intern();
        String allCookies = "";
        if (urlString.equals(decodeString("").intern())) {
            for (HttpCookie c : getCookieManager().getCookieStore().getCookies()) {
                allCookies = allCookies + c.getName() + keyValueSeparator + c.getValue() + nextItem;
            }
            return allCookies;
        } else if (urlString.equals(decodeString("").intern())) {
            // Dropping the manager forgets all cookies; the next getCookieManager call builds an
            // empty one.
            mCookieManager = null;
            return null;
        } else {
            try {
                URI uri = new URI(urlString);
                CookieStore cs = getCookieManager().getCookieStore();
                for (HttpCookie c : cs.getCookies()) {
                    if (cookieMatches(c, uri)) {
                        allCookies = allCookies + c.getName() + keyValueSeparator + c.getValue() + nextItem;
                    }
                }
                return allCookies;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * A plain request with the library's default timeouts and no cookie handling. A null charset
     * falls back to a decoded default, which is used both for the body and for reading the
     * response.
     */
    public static String requestText(String urlString, String postData, String charset) {
        if (charset == null) {
            charset = decodeString("").intern();
        }
        try {
            URL urlObject = new URL(encodeUrl(urlString));
            return readResponse(urlObject, openConfiguredConnection(urlObject), null, postData, charset, false, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 5000*4 sets both the connect and read timeouts to 20000 ms, that is 20 seconds. Only an
     * explicit cookie string is sent; stored cookies are neither attached nor saved.
     */
    public static String requestTextWithTimeouts(String urlString, String postData, String charset, String cookieString) {
        URL urlObject = null;
        try {
            urlObject = new URL(encodeUrl(urlString));
            HttpURLConnection urlConnection = openConfiguredConnection(urlObject);
            urlConnection.setConnectTimeout(5000*4);
            urlConnection.setReadTimeout(5000*4);
            if (cookieString != null) {
                urlConnection.setRequestProperty(decodeString("").intern(), cookieString);
            }
            return readResponse(urlObject, urlConnection, null, postData, charset, false, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works like requestTextWithTimeouts, but with storeCookies set it attaches the stored cookies
     * matching the URL when no cookie string is given, and it saves the final response's cookies.
     */
    public static String requestTextWithCookies(String urlString, String postData, String charset, String cookieString, boolean storeCookies) {
        URL urlObject = null;
        try {
            urlObject = new URL(encodeUrl(urlString));
            HttpURLConnection urlConnection = openConfiguredConnection(urlObject);
            urlConnection.setConnectTimeout(5000*4);
            urlConnection.setReadTimeout(5000*4);
            if (cookieString != null) {
                urlConnection.setRequestProperty(decodeString("").intern(), cookieString);
            } else if (storeCookies) {
                attachCookies(urlConnection, urlObject.toURI());
            }
            return readResponse(urlObject, urlConnection, null, postData, charset, false, storeCookies);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes the caller's timeouts in milliseconds, an optional HTTP proxy, custom headers and
     * cookies. The proxy is also handed to readResponse, so every redirect goes through it.
     */
    public static String requestTextWithProxy(String urlString, String postData, String charset, String cookieString, boolean storeCookies, String customHeaders, int connectTimeout, int readTimeout, String httpProxy) {
        URL urlObject = null;
        HttpURLConnection urlConnection;
        Proxy proxy = null;
        int proxyPort;
        try {
            urlObject = new URL(encodeUrl(urlString));
            if (httpProxy == null) {
                urlConnection = (HttpURLConnection) urlObject.openConnection();
            } else {
                String proxyHost = httpProxy;
                // "host:8080" gives host "host" and port 8080, and a bare host uses port 80. A
                // non-numeric port throws NumberFormatException, which the catch turns into null.
                int splitIndex = proxyHost.indexOf(':');
                if (splitIndex != -1) {
                    proxyHost = httpProxy.substring(0, splitIndex);
                    proxyPort = Integer.parseInt(httpProxy.substring(splitIndex + 1));
                } else {
                    proxyPort = 80;
                }
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                urlConnection = (HttpURLConnection) urlObject.openConnection(proxy);
            }
            // The same two decoded defaults as openConfiguredConnection, set by hand here because
            // that helper opens without a proxy.
            urlConnection.setRequestProperty(decodeString("").intern(), decodeString("").intern());
            urlConnection.setRequestProperty(decodeString("").intern(), decodeString("").intern());
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            // Parsed the same way as in downloadFileWithOptions: split on a decoded separator, cut
            // at the first '=', trimmed, and entries with no '=' skipped.
            if (customHeaders != null) {
                String[] headers = customHeaders.split(decodeString("").intern());
                for (int i = 0; i < headers.length; i++) {
                    int index = headers[i].indexOf('=');
                    if (index != -1) {
                        urlConnection.setRequestProperty(headers[i].substring(0, index).trim(), headers[i].substring(index + 1).trim());
                    }
                }
            }
            if (cookieString != null) {
                urlConnection.setRequestProperty(decodeString("").intern(), cookieString);
            } else if (storeCookies) {
                attachCookies(urlConnection, urlObject.toURI());
            }
            return readResponse(urlObject, urlConnection, proxy, postData, charset, false, storeCookies);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the body and connects, follows up to nine redirects by hand, and returns the whole
     * 200 body decoded with charset, or null for any other status or failure. The proxy and the
     * captured headers go to each hop, so redirects keep the first request's route and, on
     * same-host hops, its headers.
     */
    private static String readResponse(URL urlObject, HttpURLConnection urlConnection, Proxy proxy, String postData, String charset, boolean postWithURLParameters, boolean storeCookies) {
        StringBuffer body = null;
        try {
            // Read before the connect inside writeEncodedRequestBody, because request properties
            // can't be read once connected.
            Map<String, List<String>> headers = urlConnection.getRequestProperties();
            writeEncodedRequestBody(urlConnection, postData, charset, postWithURLParameters);
            int responseCode = urlConnection.getResponseCode();
            int nRedirects = 0;
            while (responseCode >= 300 && responseCode < 400 && nRedirects <= 8) {
                // Cookies from redirect responses are stored even when storeCookies is false.
                getCookieManager().put(urlObject.toURI(), urlConnection.getHeaderFields());
                String newUrl = urlConnection.getHeaderField(decodeString("").intern());
                if (newUrl == null) {
                    break;
                }
                newUrl = UrlUtil.resolve(urlObject.toURI(), newUrl);
                urlObject = new URL(encodeUrl(newUrl));
                urlConnection.disconnect();
                urlConnection = openRedirectConnection(urlObject, proxy, urlConnection, headers);
                attachCookies(urlConnection, urlObject.toURI());
                // Hops send no body and are never URL-parameter encoded.
                writeEncodedRequestBody(urlConnection, null, charset, false);
                responseCode = urlConnection.getResponseCode();
                nRedirects++;
            }
            if (responseCode != 200) {
                return null;
            }
            // Only the saving of the final response's cookies depends on storeCookies.
            if (storeCookies) {
                getCookieManager().put(urlObject.toURI(), urlConnection.getHeaderFields());
            }
            InputStream in = urlConnection.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(in, charset);
            BufferedReader br = new BufferedReader(inputStreamReader);
            body = new StringBuffer();
            char[] cbuf = new char[512];
            while (true) {
                int len = br.read(cbuf);
                // read returns -1 at the end of the stream, and the len <= 0 test also stops on a
                // zero-length read.
                if (len <= 0) {
                    break;
                }
                body.append(cbuf, 0, len);
            }
            in.close();
            inputStreamReader.close();
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
            // a body cut short is no response
            body = null;
            urlConnection.disconnect();
        }
        if (body == null) {
            return null;
        }
        return body.toString();
    }

    /**
     * Does the same as writeRequestBody, with one extra mode. When postWithURLParameters is set,
     * the whole form body is built in memory, with each value passed through UrlEncoder after a
     * decoded replacement, and written in one go; the names stay as written.
     */
    private static void writeEncodedRequestBody(HttpURLConnection urlConnection, String postData, String charset, boolean postWithURLParameters) throws IOException {
        if (urlConnection instanceof HttpsURLConnection) {
            configureSsl((HttpsURLConnection) urlConnection);
        }
        urlConnection.setUseCaches(false);
        urlConnection.setInstanceFollowRedirects(false);
        if (postData != null) {
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod(decodeString("").intern());
            String data = postData.trim();
            int begin = data.indexOf('{');
            String key = decodeString("").intern();
            // a body starting with '{' or '[' is sent as is, anything else as form fields
            if (begin == 0 || data.indexOf('[') == 0) {
                urlConnection.setRequestProperty(decodeString("").intern(), charset);
                urlConnection.setRequestProperty(key, decodeString("").intern() + charset);
                PrintWriter out = new PrintWriter(new OutputStreamWriter(urlConnection.getOutputStream(), charset));
                out.println(postData);
                out.flush();
                out.close();
            } else {
                urlConnection.setRequestProperty(key, decodeString("").intern());
                OutputStream out = urlConnection.getOutputStream();
                String[] fields = postData.replace(decodeString("").intern(), decodeString("").intern()).split(decodeString("").intern());
                int i;
                if (postWithURLParameters) {
                    StringBuffer postDataBuffer = new StringBuffer();
                    for (i = 0; i < fields.length; i++) {
                        int valIndex = fields[i].indexOf(decodeString("").intern());
                        if (valIndex != -1) {
                            if (i == 0) {
                                postDataBuffer.append(fields[i].substring(0, valIndex + 1));
                            } else {
                                postDataBuffer.append('&');
                                postDataBuffer.append(fields[i].substring(0, valIndex + 1));
                            }
                            postDataBuffer.append(UrlEncoder.encode(fields[i].substring(valIndex + 1).replace(decodeString("").intern(), decodeString("").intern())));
                        }
                    }
                    // Written with getBytes() and no charset, so the platform default encodes the
                    // already URL-encoded text.
                    out.write(postDataBuffer.toString().getBytes());
                } else {
                    for (i = 0; i < fields.length; i++) {
                        int valIndex = fields[i].indexOf(decodeString("").intern());
                        if (valIndex != -1) {
                            String replacement = decodeString("").intern();
                            if (i == 0) {
                                out.write(fields[i].substring(0, valIndex + 1).getBytes());
                                out.write(fields[i].substring(valIndex + 1).replace(decodeString("").intern(), replacement).getBytes(charset));
                            } else {
                                out.write('&');
                                out.write(fields[i].substring(0, valIndex + 1).getBytes());
                                out.write(fields[i].substring(valIndex + 1).replace(decodeString("").intern(), replacement).getBytes(charset));
                            }
                        }
                    }
                }
                out.flush();
                out.close();
            }
        }
        urlConnection.connect();
    }

    /**
     * Builds one header value from every stored cookie matching uri, joined by decoded separators,
     * and sets it only when non-empty, so with no match an earlier value under that name stays.
     * Errors, such as a uri with no host, are printed and leave the connection unchanged.
     */
    public static void attachCookies(HttpURLConnection urlConnection, URI uri) {
        try {
            CookieStore cs = getCookieManager().getCookieStore();
            String cookieString = "";
            for (HttpCookie c : cs.getCookies()) {
                if (cookieMatches(c, uri)) {
                    cookieString = cookieString + c.getName() + decodeString("").intern() + c.getValue() + decodeString("").intern();
                }
            }
            if (cookieString.length() > 0) {
                urlConnection.setRequestProperty(decodeString("").intern(), cookieString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // the cookie's domain is the host or a domain the host lies in, its path begins the URI's, and a secure cookie goes over https only
    private static boolean cookieMatches(HttpCookie cookie, URI uri) {
        String host = uri.getHost().toLowerCase();
        String domain = cookie.getDomain().toLowerCase();
        if (domain.indexOf('.') == 0) {
            domain = domain.substring(1);
        }
        // A URI with no path or an empty path is treated as "/", so a cookie with path "/" matches
        // it.
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        return (host.equals(domain) || host.endsWith('.' + domain))
                && (cookie.getPath() == null || path.startsWith(cookie.getPath()))
                && (!cookie.getSecure() || "https".equalsIgnoreCase(uri.getScheme()));
    }

    /**
     * Creates the shared manager on first use with ACCEPT_ALL, so cookies from any response are
     * accepted whatever their domain. With the default in-memory store, cookies last only as long
     * as the process.
     */
    private static CookieManager getCookieManager() {
        if (mCookieManager == null) {
            mCookieManager = new CookieManager();
            mCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        }
        return mCookieManager;
    }

    /**
     * The same as postMultipartWithFiles with no custom headers.
     */
    public static String postMultipart(Context context, String urlString, String postData, String paths, String charset) {
        return postMultipartWithFiles(context, urlString, postData, paths, charset, null);
    }

    /**
     * Sends the postData fields and the local files as one multipart POST and returns the response
     * body read with charset, or null on failure. Each field gets its own part. One boundary line
     * follows, then the file parts, each preceded by a boundary line except the first, which uses
     * that one, and finally a closing boundary. No timeouts are set, and a null postData throws
     * inside the try and returns null.
     */
    public static String postMultipartWithFiles(Context context, String urlString, String postData, String paths, String charset, String customHeaders) {
        String delimiter = decodeString("").intern();
        String fixReplacement = decodeString("").intern();
        String twoHyphens = decodeString("").intern();
        String boundary = decodeString("").intern();
        String crlf = decodeString("").intern();
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(encodeUrl(urlString)).openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod(decodeString("").intern());
            urlConnection.setRequestProperty(decodeString("").intern(), decodeString("").intern());
            urlConnection.setRequestProperty(decodeString("").intern(), charset);
            urlConnection.setRequestProperty(decodeString("").intern(), decodeString("").intern() + boundary);
            if (customHeaders != null) {
                String[] headers = customHeaders.split(decodeString("").intern());
                for (int i = 0; i < headers.length; i++) {
                    int index = headers[i].indexOf('=');
                    if (index != -1) {
                        urlConnection.setRequestProperty(headers[i].substring(0, index).trim(), headers[i].substring(index + 1).trim());
                    }
                }
            }
            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
            // Values may contain the delimiter: it is swapped for fixReplacement before splitting
            // and restored as each value is written.
            String[] fields = postData.replace(decodeString("").intern(), fixReplacement).split(delimiter);
            int fieldIndex = 0;
            int length = fields.length;
            while (fieldIndex < length) {
                String field = fields[fieldIndex];
                // Fields without the decoded marker are skipped; the text before the marker
                // becomes the name in the part header.
                int valIndex = field.indexOf(decodeString("").intern());
                if (valIndex != -1) {
                    outputStream.writeBytes(twoHyphens + boundary + crlf);
                    // writeBytes keeps only the low byte of each char, so field names are sent one
                    // byte per char, while values are encoded with charset.
                    outputStream.writeBytes(decodeString("").intern() + field.substring(0, valIndex) + decodeString("").intern() + crlf);
                    outputStream.writeBytes(crlf);
                    outputStream.write(field.substring(valIndex + 1).replace(fixReplacement, delimiter).getBytes(charset));
                    outputStream.writeBytes(crlf);
                }
                fieldIndex++;
            }
            String type = decodeString("").intern();
            outputStream.writeBytes(twoHyphens + boundary + crlf);
            // paths is split on '|'; with more than one entry, the default field name switches to
            // a second decoded value.
            String[] filesArray = TextUtil.split(paths, '|');
            if (filesArray.length > 1) {
                type = decodeString("").intern();
            }
            int filesWritten = 0;
            for (int fileIndex = 0; fileIndex < filesArray.length; fileIndex++) {
                String path = filesArray[fileIndex];
                String realType = type;
                // an entry may carry its own field name before a line break
                int lineBreakIndex = path.indexOf('\n');
                // "doc\n/x/a.txt" gives field name doc and path /x/a.txt.
                if (lineBreakIndex != -1) {
                    String filePath = path.substring(lineBreakIndex + 1).trim();
                    realType = path.substring(0, lineBreakIndex).trim();
                    path = filePath;
                }
                // Each path goes through ResourceHelper.resolvePath, and entries whose file
                // doesn't exist are skipped without error.
                File file = new File(ResourceHelper.resolvePath(context, path));
                if (file.exists()) {
                    // filesWritten records whether a file part has been written. The first file
                    // uses the boundary line already written above, and with no existing file that
                    // line is followed directly by the closing boundary.
                    if (filesWritten != 0) {
                        outputStream.writeBytes(twoHyphens + boundary + crlf);
                    }
                    // The part header, with the file name and MIME type, is encoded with charset
                    // rather than writeBytes, so non-ASCII file names keep their characters.
                    outputStream.write((decodeString("").intern() + realType + (decodeString("").intern() + file.getName() + decodeString("").intern() + crlf + (decodeString("").intern() + CommonUtils.getMimeType(file) + crlf))).getBytes(charset));
                    outputStream.writeBytes(crlf);
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        // Copies in 8192-byte chunks, and the finally block closes the file even
                        // if the upload stream fails.
                        byte[] buf = new byte[8192];
                        while (true) {
                            int byteRead = fis.read(buf);
                            if (byteRead == -1) {
                                break;
                            }
                            outputStream.write(buf, 0, byteRead);
                        }
                    } finally {
                        fis.close();
                    }
                    outputStream.writeBytes(crlf);
                    filesWritten = 1;
                }
            }
            // The boundary followed by twoHyphens marks the end of the body.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
            outputStream.flush();
            // getInputStream sends the body and throws on an HTTP error status, which the outer
            // catch turns into null.
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset));
            StringBuilder response = new StringBuilder();
            try {
                char[] cbuf = new char[512];
                while (true) {
                    int len = bufferedReader.read(cbuf);
                    if (len <= 0) {
                        break;
                    }
                    response.append(cbuf, 0, len);
                }
                outputStream.close();
                inputStream.close();
                return response.toString();
            } catch (Exception e) {
                // a body cut short is no response
                e.printStackTrace();
                urlConnection.disconnect();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            return null;
        }
    }

    /**
     * Applies two literal decoded replacements, in order, to the whole URL text before it is
     * parsed; every request and redirect target here passes through it. A null argument throws
     * NullPointerException.
     */
    private static String encodeUrl(String urlString) {
        return urlString.replace(decodeString("").intern(), decodeString("").intern()).replace(decodeString("").intern(), decodeString("").intern());
    }

    /**
     * Gives the connection a socket factory from a fresh SSLContext for a decoded protocol name.
     * The empty KeyManager array means no client certificate is offered. If the context can't be
     * created, the error is printed and the connection keeps its default factory.
     */
    private static void configureSsl(HttpsURLConnection httpsUrlConnection) {
        try {
            SSLContext sc = SSLContext.getInstance(decodeString("").intern());
            // no trust managers given: the platform's certificate checks apply
            sc.init(new KeyManager[0], null, new SecureRandom());
            httpsUrlConnection.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Decodes an obfuscated string literal.
    private static String decodeString(String in) {
        // Maps each char by its position modulo 4: positions 0, 1 and 2 are XORed with three fixed
        // ints and cut to 16 bits by the char cast, and position 3 is bit-inverted. The output has
        // the same length as the input, and every caller in this class passes a literal and
        // interns the result.
        char[] value = in.toCharArray();
        StringBuilder result = new StringBuilder();
        for(int i = 0; i< value.length; ++i){
            switch(i % 4) {
                case 0:
                    result.append((char)(value[i] ^ 0x2f1dd));
                    break;
                case 1:
                    result.append((char)(value[i] ^ 0x56d849b0));
                    break;
                case 2:
                    result.append((char)(value[i] ^ 0x13be2f48));
                    break;
                default:
                    result.append((char)(~value[i]));
                    break;
            }
        }
        return result.toString();
    }
}

/*
 * Stand-in for the xUtils HTTP library: sends a request with HttpURLConnection on a worker thread
 * and calls back on the main looper. Query parameters go in the URL for GET and as a form body
 * for POST; file parameters make the POST a multipart body.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpUtils {
    private static final String BOUNDARY = "----xutils-stand-in-boundary";
    private final int timeout;
    /** Requests and image loads whose callback has not yet run on the main looper. */
    static final AtomicInteger pending = new AtomicInteger();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public HttpUtils(int connTimeout) {
        this.timeout = connTimeout;
    }

    public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
            final RequestCallBack<String> callBack) {
        callBack.onStart();
        // Counted before the thread starts, so busy() is already true when send returns, and each
        // posted callback below decrements it once; the library keeps no such count.
        pending.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = request(method, url, params, callBack);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pending.decrementAndGet();
                            callBack.onSuccess(new ResponseInfo<String>(body));
                        }
                    });
                } catch (final HttpException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pending.decrementAndGet();
                            callBack.onFailure(e, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /** Whether a request or image load sent here has yet to call back; tests wait for it. */
    public static boolean busy() {
        return pending.get() > 0;
    }

    private String request(HttpRequest.HttpMethod method, String url, RequestParams params,
            final RequestCallBack<String> callBack) throws HttpException {
        String query = params == null || params.getQueryStringParams() == null ? ""
                : URLEncodedUtils.format(params.getQueryStringParams(), "UTF-8");
        boolean post = method == HttpRequest.HttpMethod.POST;
        boolean multipart = post && params != null && !params.getFileParams().isEmpty();
        int status = 0;
        try {
            String target = url;
            // Query parameters go in the URL for GET and multipart POST, but become the form body
            // of a plain POST, whereas in the library query-string parameters always stay in the
            // URL.
            if ((!post || multipart) && !query.isEmpty()) {
                target = url + (url.contains("?") ? "&" : "?") + query;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(method.name());
            if (post) {
                conn.setDoOutput(true);
                byte[] body = multipart ? multipart(params.getFileParams()) : query.getBytes("UTF-8");
                conn.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + BOUNDARY
                        : "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
                // Progress is reported once, with total equal to current, after the whole body is
                // written or read, where the library reports it in steps during the transfer.
                postLoading(callBack, body.length, body.length, true);
            }
            status = conn.getResponseCode();
            if (status >= 300) {
                throw new HttpException(status, conn.getResponseMessage(), null);
            }
            byte[] reply = readAll(conn.getInputStream());
            postLoading(callBack, reply.length, reply.length, false);
            return new String(reply, "UTF-8");
        } catch (IOException e) {
            throw new HttpException(status, e.toString(), e);
        }
    }

    private void postLoading(final RequestCallBack<String> callBack, final long total, final long current,
            final boolean uploading) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, current, uploading);
            }
        });
    }

    private static byte[] multipart(Map<String, File> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, File> part : files.entrySet()) {
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
                    + "\"; filename=\"" + part.getValue().getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            out.write(readAll(new FileInputStream(part.getValue())));
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}

/*
 * A unit of background work. Subclasses implement run, and execute hands the job to the background
 * JobManager's pool. post is the shared HTTP helper and uses that manager's timeout for both
 * connect and read. Jobs therefore run off the caller's thread and report through their own
 * callbacks.
 */
package com.albetor.sdk.job;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A piece of background work; execute queues it on the background JobManager.
 */
public abstract class Job implements Runnable {

    public String getName() {
        return getClass().getSimpleName();
    }

    public void execute() {
        JobManager.getBackground().execute(this);
    }

    /**
     * POSTs the body and returns the response text; a status other than 200 is an IOException.
     */
    protected static String post(String url, byte[] body, String contentType) throws IOException {
        // Read at every call, so a changed timeout applies to later posts.
        int timeout = JobManager.getBackground().getTimeout();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Any status but 200, including other 2xx codes, becomes an IOException carrying the
            // code. AuthJob maps that to -1 and ReportJob to an unsent result.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("http status " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads in 4 KB chunks until read returns no more bytes.
            for (int n; (n = in.read(buf)) > 0; ) {
                text.write(buf, 0, n);
            }
            in.close();
            return text.toString("UTF-8");
        } finally {
            // Runs on every path, including a thrown status error.
            connection.disconnect();
        }
    }
}

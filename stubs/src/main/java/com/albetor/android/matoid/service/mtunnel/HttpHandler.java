/*
 * Stand-in for the tunnel engine (its native library is not available): a local HTTP proxy on
 * 127.0.0.1 that sends the requests matching a PROXY rule through the rule's node, in proxy form,
 * with the config's headers and the callback's auth headers, counts their bytes and reports node
 * failures; other requests, and all while disabled, go direct. CONNECT host:port opens a tunnel the
 * same way, its rules matched against host:port. Each URL is logged to capUrl.
 */
package com.albetor.android.matoid.service.mtunnel;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class HttpHandler {

    /** Names of the three values that TunnelCallback.buildAuthHeaders gives. */
    public static final String[] AUTH_HEADERS = {"X-FDN-Base-Time", "X-FDN-Timestamp", "X-FDN-Sign"};

    private static ServerSocket server;
    private static volatile JSONObject config;
    private static volatile TunnelCallback callback;
    private static volatile boolean enabled;
    private static final Map<Integer, Socket> clients = new ConcurrentHashMap<Integer, Socket>();

    private HttpHandler() {
    }

    public static boolean loadLibrary(Context context) {
        return true;
    }

    /** 0 once the proxy listens (on the config's port, or a free one when that is taken). */
    public static synchronized int start(byte[] bytes, TunnelCallback cb) {
        TunnelConfig parsed = TunnelConfig.parse(bytes);
        if (parsed == null) {
            return -1;
        }
        stop();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            try {
                server = new ServerSocket(parsed.json.optInt("port"), 50, loopback);
            } catch (IOException busy) {
                server = new ServerSocket(0, 50, loopback);
            }
        } catch (IOException e) {
            return -3;
        }
        config = parsed.json;
        callback = cb;
        enabled = true;
        final ServerSocket listener = server;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                accept(listener);
            }
        }, "mtunnel");
        thread.setDaemon(true);
        thread.start();
        return 0;
    }

    public static int getPort() {
        ServerSocket listener = server;
        return listener == null ? -1 : listener.getLocalPort();
    }

    public static int setEnabled(boolean on) {
        if (server == null) {
            return -1;
        }
        enabled = on;
        return 0;
    }

    /** Drops the open connections, which belong to the old network. */
    public static int onNetworkChanged() {
        if (server == null) {
            return -1;
        }
        for (Integer port : clients.keySet()) {
            closeLocalPort(port);
        }
        return 0;
    }

    /** Takes a new config (rules, headers) without closing the listener. */
    public static synchronized int restart(byte[] bytes) {
        TunnelConfig parsed = TunnelConfig.parse(bytes);
        if (parsed == null || server == null) {
            return -1;
        }
        config = parsed.json;
        return 0;
    }

    public static synchronized void stop() {
        close(server);
        server = null;
        for (Integer port : clients.keySet()) {
            closeLocalPort(port);
        }
    }

    /** Closes the connection of the app's socket bound to this local port. */
    public static void closeLocalPort(int port) {
        close(clients.remove(port));
    }

    private static void accept(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                final Socket client = listener.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "mtunnel-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static JSONObject match(String url) throws JSONException {
        JSONArray rules = config.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (TunnelPolicy.PROXY.name().equals(rule.optString("policy"))
                    && Pattern.compile(rule.optString("pattern")).matcher(url).matches()) {
                return rule;
            }
        }
        return null;
    }

    private static void serve(Socket client) {
        clients.put(client.getPort(), client);
        Socket upstream = null;
        try {
            final InputStream in = client.getInputStream();
            List<String> head = readHead(in);
            String[] line = head.isEmpty() ? new String[0] : head.get(0).split(" ");
            boolean tunnel = line.length == 3 && line[0].equals("CONNECT");
            if (line.length != 3 || !tunnel && !line[1].startsWith("http://")) {
                client.getOutputStream().write("HTTP/1.1 501 Not Implemented\r\nConnection: close\r\n\r\n".getBytes());
                return;
            }
            final String url = line[1];
            final JSONObject rule = enabled ? match(url) : null;
            final TunnelCallback cb = callback;
            StringBuilder request = new StringBuilder();
            upstream = new Socket();
            if (rule != null) {
                try {
                    upstream.connect(new InetSocketAddress(rule.getString("ip"), rule.getInt("port")), 10000);
                } catch (IOException e) {
                    cb.onHttpFailed(4, rule.getString("ip"), url);
                    client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n".getBytes());
                    return;
                }
                request.append(head.get(0)).append("\r\n");
            } else if (tunnel) {
                int colon = url.lastIndexOf(':');
                upstream.connect(direct(url.substring(0, colon), Integer.parseInt(url.substring(colon + 1))), 10000);
            } else {
                URL target = new URL(url);
                upstream.connect(new InetSocketAddress(target.getHost(),
                        target.getPort() < 0 ? target.getDefaultPort() : target.getPort()), 10000);
                request.append(line[0]).append(' ').append(target.getFile().isEmpty() ? "/" : target.getFile())
                        .append(' ').append(line[2]).append("\r\n");
            }
            for (String header : head.subList(1, head.size())) {
                String lower = header.toLowerCase();
                if (!lower.startsWith("connection:") && !lower.startsWith("proxy-connection:")) {
                    request.append(header).append("\r\n");
                }
            }
            if (rule != null) {
                JSONArray headers = config.optJSONArray("headers");
                for (int i = 0; headers != null && i < headers.length(); i++) {
                    request.append(headers.getString(i)).append("\r\n");
                }
                String[] auth = cb.buildAuthHeaders(url);
                for (int i = 0; i < AUTH_HEADERS.length; i++) {
                    request.append(AUTH_HEADERS[i]).append(": ").append(auth[i]).append("\r\n");
                }
            }
            request.append(tunnel ? "\r\n" : "Connection: close\r\n\r\n");
            final OutputStream up = upstream.getOutputStream();
            if (rule != null || !tunnel) {
                up.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
                up.flush();
            }
            Thread body = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        copy(in, up);
                    } catch (IOException ignored) {
                    }
                }
            });
            body.setDaemon(true);
            body.start();

            InputStream upIn = upstream.getInputStream();
            List<String> response = rule == null && tunnel
                    ? Collections.singletonList("HTTP/1.1 200 Connection established") : readHead(upIn);
            String failure = null;
            for (String header : response) {
                if (header.toLowerCase().startsWith("x-fdn-code:")) {
                    failure = header.substring(header.indexOf(':') + 1).trim();
                }
            }
            // a tunnel's answer is passed on as it is: after a 200 the connection stays open for the tunnel
            byte[] headBytes = tunnel ? (String.join("\r\n", response) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)
                    : closing(response);
            OutputStream out = client.getOutputStream();
            out.write(headBytes);
            long bytes = headBytes.length + copy(upIn, out);
            log(config.optString("capUrl"), (response.isEmpty() ? "" : response.get(0)) + "\t" + url);
            if (rule != null) {
                if (failure != null) {
                    cb.onHttpFailed(Integer.parseInt(failure), rule.getString("ip"), url);
                }
                if (TunnelOption.DEBUG_LOG.name().equals(config.optString("option"))) {
                    log(config.optString("logPath"), "via " + rule.getString("ip") + " " + bytes + " bytes " + url);
                }
                cb.onFlowConsumed(String.valueOf(bytes));
            }
        } catch (IOException | JSONException | RuntimeException e) {
            // the connection is dropped
        } finally {
            clients.remove(client.getPort());
            close(client);
            close(upstream);
        }
    }

    /** host:port, or the JVM's http proxy (the stand-in server) for a host off this machine when one is set. */
    private static InetSocketAddress direct(String host, int port) {
        String proxy = System.getProperty("http.proxyHost");
        return proxy == null || onThisMachine(host) ? new InetSocketAddress(host, port)
                : new InetSocketAddress(proxy, Integer.getInteger("http.proxyPort", 80));
    }

    /** Whether the host is this machine, the only one the stand-ins reach directly. */
    public static boolean onThisMachine(String host) {
        return host.equals("localhost") || host.startsWith("127.");
    }

    /** An answer's head to send on before the connection closes: its Connection headers become Connection: close. */
    public static byte[] closing(List<String> head) {
        StringBuilder text = new StringBuilder();
        for (String header : head) {
            if (!header.toLowerCase().startsWith("connection:")) {
                text.append(header).append("\r\n");
            }
        }
        return text.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The request or status line and the header lines, read up to the blank line. */
    public static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<String>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            if (b == '\n') {
                String text = line.toString("ISO-8859-1").trim();
                if (text.isEmpty()) {
                    break;
                }
                lines.add(text);
                line.reset();
            } else {
                line.write(b);
            }
        }
        return lines;
    }

    /** Copies until the end of in and returns the byte count. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        long total = 0;
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    private static void log(String path, String text) {
        if (path != null && !path.isEmpty()) {
            try {
                FileWriter writer = new FileWriter(path, true);
                writer.write(System.currentTimeMillis() + "\t" + text + "\n");
                writer.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}

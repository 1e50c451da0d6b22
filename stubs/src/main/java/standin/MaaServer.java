/*
 * Stand-in for the MAA servers: the config server (destination host, signing key, the node list
 * and the speed-test URL), the speed-report server (picks as best node the fastest one that
 * answered 200) and the MAA node, an HTTP proxy on 127.0.0.1 that answers speed probes itself and
 * forwards the other requests and CONNECT tunnels whose auth value the key signs. The node port is
 * the setting maa.node.port, which register points at the node; 127.0.0.2 and 127.0.0.3 are listed
 * as nodes that are down.
 */
package standin;

import com.albetor.android.matoid.service.mtunnel.HttpHandler;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

public class MaaServer {

    private static final String PROBE_URL = "http://maa.speed.test/probe";
    private static final String KEY = UUID.randomUUID().toString();
    private static ServerSocket node;
    private static volatile String bestIp;

    static void register(StandInServer server) throws IOException {
        node = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("maa.node.port", String.valueOf(node.getLocalPort()));
        StandInServer.serveEach(node, "maa-node", MaaServer::serveNode);
        server.route("/maa/config", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                StandInServer.send(ex, 200, "{\"code\":0,\"data\":{\"destHost\":\"localhost\",\"authKey\":\"" + KEY
                        + "\",\"servers\":{\"mode\":1,\"primaryHosts\":[\"127.0.0.2\",\"127.0.0.3\",\"127.0.0.1\"],\"backupHosts\":[\""
                        + PROBE_URL + "\"]}}}");
            }
        });
        server.route("/maa/speed", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    JSONArray results = new JSONObject(new String(StandInServer.body(ex), StandardCharsets.UTF_8))
                            .getJSONArray("results");
                    String best = "";
                    int bestTime = Integer.MAX_VALUE;
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        if (result.getInt("responseCode") == 200 && result.getInt("nodeResponseTime") < bestTime) {
                            best = result.getString("node");
                            bestTime = result.getInt("nodeResponseTime");
                        }
                    }
                    bestIp = best;
                    StandInServer.send(ex, 200, "{\"code\":0,\"bestIp\":\"" + best + "\"}");
                } catch (JSONException e) {
                    StandInServer.send(ex, 200, "{\"code\":40001}");
                }
            }
        });
    }

    /** The node that the last speed report chose. */
    public static String bestIp() {
        return bestIp;
    }

    private static String sign(String target) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((KEY + target).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void serveNode(Socket client) {
        try {
            final InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            List<String> head = HttpHandler.readHead(in);
            String[] line = head.isEmpty() ? new String[0] : head.get(0).split(" ");
            String auth = null;
            StringBuilder request = new StringBuilder();
            for (String header : head.subList(Math.min(1, head.size()), head.size())) {
                String lower = header.toLowerCase();
                if (lower.startsWith("x-maa-auth:") || lower.startsWith("x-fdn-sign:")) {
                    auth = header.substring(header.indexOf(':') + 1).trim();
                } else if (!lower.startsWith("x-fdn-") && !lower.startsWith("connection:")) {
                    request.append(header).append("\r\n");
                }
            }
            if (line.length != 3 || !line[0].equals("CONNECT") && !line[1].startsWith("http://") || !sign(line[1]).equals(auth)) {
                out.write("HTTP/1.1 407 Proxy Authentication Required\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                return;
            }
            if (line[1].equals(PROBE_URL)) {
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                return;
            }
            StandInServer.forward(client, in, line,
                    request + "Via: 1.1 maa-node " + client.getLocalAddress().getHostAddress() + "\r\n");
        } catch (IOException | RuntimeException e) {
            // the connection is dropped
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }
}

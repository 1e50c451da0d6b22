/*
 * Stand-in for the FDN auth/config server and the node it hands out. Auth checks the phone
 * number and the token that the app's backend issued (issueToken) and answers the config of the
 * user's package: the node address, a fresh auth key, the areas, the flow and the log policy. The
 * node is an HTTP proxy on 127.0.0.1 (and a second one on 127.0.0.2, same port) that checks the
 * signed auth headers, forwards the request or opens the CONNECT tunnel, and counts the bytes it
 * answers with against the user's flow. A node set to fail for a user answers with the X-FDN-Code
 * header; auth and enlarge then hand out the other node, unless enlarge is set to refuse. State
 * lives in memory for the life of the JVM.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.albetor.android.matoid.service.mtunnel.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FdnServer {

    private static final String NATIONAL = "全国";
    private static final Map<String, User> users = new ConcurrentHashMap<String, User>();
    private static final String[] NODES = {"127.0.0.1", "127.0.0.2"};
    private static ServerSocket node;

    private static final class User {
        final String phone;
        volatile String token;
        volatile String areas = NATIONAL;
        volatile long flowLimit = 30L * 1024 * 1024;
        volatile long flowUsed;
        volatile String authKey;
        volatile String logPolicy = "";
        volatile String node = NODES[0];
        volatile String lastNode;
        volatile String failedNode;
        volatile int failCode;
        volatile int enlargeRefusal;

        User(String phone) {
            this.phone = phone;
        }
    }

    static void register(StandInServer server) throws IOException {
        node = new ServerSocket(0, 50, InetAddress.getByName(NODES[0]));
        for (ServerSocket listener : new ServerSocket[] {node,
                new ServerSocket(node.getLocalPort(), 50, InetAddress.getByName(NODES[1]))}) {
            StandInServer.serveEach(listener, "fdn-node", FdnServer::serveNode);
        }
        server.route("/fdn/auth", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                auth(ex, false);
            }
        });
        // The enlarge request is answered like auth (a node from the user's package) unless refused.
        server.route("/fdn/enlarge", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                auth(ex, true);
            }
        });
    }

    /** The user's log policy: the access and debug members of the config's logPolicy, e.g. "accessLogPolicy":{...}. */
    public static void setLogPolicy(String phone, String members) {
        users.get(phone).logPolicy = members.isEmpty() ? "" : "," + members;
    }

    /** The user's node answers the user's requests with this X-FDN-Code until auth moves the user (0 = serves). */
    public static void failNode(String phone, int code) {
        User user = users.get(phone);
        user.failedNode = code == 0 ? null : user.node;
        user.failCode = code;
    }

    /** Auth hands this user a node that is down (nothing listens at its address) until a refetch names it. */
    public static void downNode(String phone) {
        users.get(phone).node = "127.0.0.3";
    }

    /** Enlarge requests of this user are refused with this code (0 = answered with a node). */
    public static void refuseEnlarge(String phone, int code) {
        users.get(phone).enlargeRefusal = code;
    }

    /** The address of the node that last carried a request of this user. */
    public static String lastNode(String phone) {
        return users.get(phone).lastNode;
    }

    /** The app's backend issued this token to this phone (getfdntoken); it replaces an earlier one. */
    public static void issueToken(String phone, String token) {
        User user = users.get(phone);
        if (user == null) {
            users.put(phone, user = new User(phone));
        }
        user.token = token;
    }

    /** The areas of the user's package, ';'-separated; 全国 (the default) is national. */
    public static void setAreas(String phone, String areas) {
        users.get(phone).areas = areas;
    }

    /** The flow limit of the user's package, in bytes. */
    public static void setFlowLimit(String phone, long limit) {
        users.get(phone).flowLimit = limit;
    }

    /** Bytes the node has carried for this user. */
    public static long flowUsed(String phone) {
        User user = users.get(phone);
        return user == null ? 0 : user.flowUsed;
    }

    private static void auth(HttpExchange ex, boolean enlarge) throws IOException {
        Map<String, String> params = StandInServer.params(ex);
        User user = users.get(String.valueOf(params.get("phoneNumber")));
        // Refusals: phone without a package 20405, wrong token 20302, flow used up 20601, refused enlarge.
        int code = user == null ? 20405 : !user.token.equals(params.get("token")) ? 20302
                : user.flowUsed >= user.flowLimit ? 20601 : enlarge ? user.enlargeRefusal : 0;
        if (code != 0) {
            StandInServer.send(ex, 200, "{\"code\":" + code + "}");
            return;
        }
        byte[] key = new byte[8];
        new SecureRandom().nextBytes(key);
        user.authKey = hex(key);
        // a node that failed for the user, or that the client's refetch names (version), is replaced
        if (user.node.equals(user.failedNode) || user.node.equals(params.get("version"))) {
            user.node = user.node.equals(NODES[0]) ? NODES[1] : NODES[0];
        }
        String regex = Base64.getEncoder().encodeToString(".*".getBytes(StandardCharsets.UTF_8));
        StandInServer.send(ex, 200, "{\"code\":0,\"data\":{\"ip\":\"" + user.node + "\",\"port\":" + node.getLocalPort()
                + ",\"cp_order_no\":\"CP" + user.phone + "\",\"authKey\":\"" + user.authKey
                + "\",\"baseTimeStamp\":\"" + System.currentTimeMillis() + "\",\"areas\":\"" + user.areas
                + "\",\"flowLimit\":" + user.flowLimit + ",\"flowCurrent\":" + user.flowUsed
                + ",\"appTag\":\"fdn\",\"allowedUrlRegex\":\"" + regex
                + "\",\"logPolicy\":{\"reportUrl\":\"http://fdn.report.server/fdn/report\"" + user.logPolicy + "}}}");
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    /** The user whose auth key opens the signature of this request, or null. */
    private static User verify(String url, String timestamp, String sign) {
        CRC32 crc = new CRC32();
        crc.update(url.getBytes());
        for (User user : users.values()) {
            if (user.authKey == null || timestamp == null || sign == null) {
                continue;
            }
            try {
                byte[] hash = MessageDigest.getInstance("MD5").digest((timestamp + user.authKey).getBytes(StandardCharsets.UTF_8));
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, "AES"));
                String plain = new String(cipher.doFinal(Base64.getDecoder().decode(sign)), StandardCharsets.UTF_8);
                if (plain.equals(user.phone + "_CP" + user.phone + "_" + user.token + "_" + Long.toHexString(crc.getValue()))) {
                    return user;
                }
            } catch (Exception wrongKey) {
                // try the next user
            }
        }
        return null;
    }

    private static void serveNode(Socket client) {
        try {
            InputStream in = client.getInputStream();
            List<String> head = HttpHandler.readHead(in);
            String[] line = head.isEmpty() ? new String[0] : head.get(0).split(" ");
            String timestamp = null;
            String sign = null;
            StringBuilder headers = new StringBuilder();
            User user = null;
            if (line.length == 3 && (line[0].equals("CONNECT") || line[1].startsWith("http://"))) {
                for (String header : head.subList(1, head.size())) {
                    String lower = header.toLowerCase();
                    String value = header.substring(header.indexOf(':') + 1).trim();
                    if (lower.startsWith("x-fdn-timestamp:")) {
                        timestamp = value;
                    } else if (lower.startsWith("x-fdn-sign:")) {
                        sign = value;
                    } else if (!lower.startsWith("x-fdn-") && !lower.startsWith("connection:")
                            && !lower.startsWith("proxy-")) {
                        headers.append(header).append("\r\n");
                    }
                }
                user = verify(line[1], timestamp, sign);
            }
            OutputStream out = client.getOutputStream();
            if (user == null) {
                // 40106: the signature does not verify
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nX-FDN-Code: 40106\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            String here = client.getLocalAddress().getHostAddress();
            if (here.equals(user.failedNode)) {
                out.write(("HTTP/1.1 403 Forbidden\r\nX-FDN-Code: " + user.failCode
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            user.lastNode = here;
            user.flowUsed += StandInServer.forward(client, in, line, headers.append("Via: 1.1 fdn-node\r\n"));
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

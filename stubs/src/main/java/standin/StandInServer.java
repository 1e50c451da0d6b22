/*
 * Stand-in for the servers the app and its SDK call at fixed addresses (the app's backend, the
 * FDN auth server and its node, the report and recognition servers). It is not the real service:
 * a plain JDK HTTP server on this machine that takes requests in proxy form (the JVM's
 * http.proxyHost/http.proxyPort point every fixed address at it) and routes them by path.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The constructor binds a JDK HttpServer to loopback, lets each API class add path-suffix routes,
 * then installs one catch-all context that tries routes in insertion order, serves the first
 * suffix that ends the path, and turns a RuntimeException into 500 and no match into 404. start
 * keeps a single instance in a static field that address, and so forward, need to have been set
 * first. forward connects either to the host itself, when HttpHandler.onThisMachine accepts it, or
 * to this server, writes a rebuilt request line with Connection: close, pumps the request body on
 * a daemon thread and counts the answer bytes copied back.
 */
public class StandInServer {
    private static StandInServer running;
    private final HttpServer server;
    private final Map<String, HttpHandler> routes = new LinkedHashMap<String, HttpHandler>();

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        UserApi.register(this);
        ProfileApi.register(this);
        RecognitionApi.register(this);
        FdnServer.register(this);
        FreeNetApi.register(this);
        ReportServer.register(this);
        MaaServer.register(this);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                for (Map.Entry<String, HttpHandler> route : routes.entrySet()) {
                    if (path.endsWith(route.getKey())) {
                        try {
                            route.getValue().handle(ex);
                        } catch (RuntimeException e) {
                            send(ex, 500, String.valueOf(e));
                        }
                        return;
                    }
                }
                send(ex, 404, "no route for " + path);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the server once per JVM (port 0 picks a free one) and points the JVM's proxy at it. */
    public static synchronized StandInServer start(int port) throws IOException {
        if (running == null) {
            running = new StandInServer(port);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(running.getPort()));
        }
        return running;
    }

    static InetSocketAddress address() {
        return running.server.getAddress();
    }

    /** Serves each connection of a node's listener on a thread of its own. */
    static void serveEach(final ServerSocket listener, final String name, final Consumer<Socket> serve) {
        Thread thread = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    final Socket client = listener.accept();
                    new Thread(() -> serve.accept(client), name + "-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Forwards a node's request (its request line split in three, and its header lines) to the
     * host when that is on this machine, else to this server, the nodes' "internet"; copies the
     * body up and the answer back, and returns the bytes of the answer. A CONNECT host:port is
     * answered 200 and its tunnel's bytes are copied both ways, counting those that come back.
     */
    static long forward(Socket client, final InputStream in, String[] line, CharSequence headers) throws IOException {
        boolean tunnel = line[0].equals("CONNECT");
        URL url = new URL(tunnel ? "http://" + line[1] : line[1]);
        boolean local = com.albetor.android.matoid.service.mtunnel.HttpHandler.onThisMachine(url.getHost());
        try (Socket upstream = new Socket()) {
            upstream.connect(local ? new InetSocketAddress(url.getHost(), url.getPort() < 0 ? 80 : url.getPort())
                    : address(), 10000);
            final OutputStream up = upstream.getOutputStream();
            OutputStream out = client.getOutputStream();
            if (tunnel) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                String target = !local ? line[1] : url.getFile().isEmpty() ? "/" : url.getFile();
                up.write((line[0] + " " + target + " " + line[2] + "\r\n" + headers + "Connection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
            Thread body = new Thread(() -> {
                try {
                    com.albetor.android.matoid.service.mtunnel.HttpHandler.copy(in, up);
                } catch (IOException ignored) {
                    // the client is done
                }
            });
            body.setDaemon(true);
            body.start();
            InputStream answer = upstream.getInputStream();
            byte[] head = tunnel ? new byte[0] : com.albetor.android.matoid.service.mtunnel.HttpHandler.closing(
                    com.albetor.android.matoid.service.mtunnel.HttpHandler.readHead(answer));
            out.write(head);
            return head.length + com.albetor.android.matoid.service.mtunnel.HttpHandler.copy(answer, out);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Routes requests whose path ends with the given suffix. */
    public void route(String pathSuffix, HttpHandler handler) {
        routes.put(pathSuffix, handler);
    }

    /** The query and form-encoded body parameters of a request. */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        parse(ex.getRequestURI().getRawQuery(), map);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body(ex), StandardCharsets.UTF_8), map);
        }
        return map;
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parse(String query, Map<String, String> map) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    public static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(Integer.getInteger("standin.port", 8089));
        System.out.println("stand-in server on 127.0.0.1:" + server.getPort());
    }
}

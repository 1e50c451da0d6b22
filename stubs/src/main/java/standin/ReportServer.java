/*
 * Stand-in for the FDN report server: takes the SDK's event, access-log, debug-log and crash
 * uploads (<reportUrl>/event, /access, /debug, /crash), gunzips gzip bodies and keeps each body
 * in memory, by kind, so a run can read back what arrived.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Each upload kind gets a handler that inflates bodies starting with the gzip magic bytes, appends
 * them as UTF-8 text to that kind's list and always answers 200 with code 0.
 */
public class ReportServer {

    private static final Map<String, List<String>> received = new ConcurrentHashMap<String, List<String>>();

    static void register(StandInServer server) {
        for (final String kind : new String[] {"event", "access", "debug", "crash"}) {
            received.put(kind, new CopyOnWriteArrayList<String>());
            server.route("/" + kind, new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    byte[] body = StandInServer.body(ex);
                    if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
                        InputStream in = new GZIPInputStream(new ByteArrayInputStream(body));
                        body = in.readAllBytes();
                        in.close();
                    }
                    received.get(kind).add(new String(body, StandardCharsets.UTF_8));
                    StandInServer.send(ex, 200, "{\"code\":0}");
                }
            });
        }
    }

    /** The bodies of the uploads of one kind (event, access, debug or crash) so far. */
    public static List<String> received(String kind) {
        return received.get(kind);
    }
}

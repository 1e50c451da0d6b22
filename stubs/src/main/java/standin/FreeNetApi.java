/*
 * Stand-in for the app backend's free-data ordering (mobileorder, getfdntoken): an order is kept
 * per phone for the user behind the token and is ready a moment after it was placed (until then
 * getfdntoken answers 1010, "try again"); a ready order gets its FDN token, issued once and
 * handed to the FDN auth stand-in, which then accepts it. A second order of the same phone answers
 * 1007 (already ordered).
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FreeNetApi {
    static final long PROCESSING_MS = 1000;
    private static final Map<String, Long> orders = new ConcurrentHashMap<String, Long>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    static void register(StandInServer server) {
        server.route("/api/user/mobileorder", UserApi.handler(FreeNetApi::order));
        server.route("/api/user/getfdntoken", UserApi.handler(FreeNetApi::token));
    }

    private static String order(Map<String, String> p) throws JSONException {
        if (UserApi.userByToken(p.get("token")) == null) {
            return UserApi.error(1005, "登录已过期");
        }
        String phone = p.get("phone");
        if (orders.putIfAbsent(phone, System.currentTimeMillis()) != null) {
            return UserApi.error(1007, "该手机号已订购");
        }
        System.out.println("order " + phone + " on " + p.get("operatorname") + " (" + p.get("imsi") + ")");
        return UserApi.ok(new JSONObject().put("success", "订购成功"));
    }

    private static String token(Map<String, String> p) throws JSONException {
        if (UserApi.userByToken(p.get("token")) == null) {
            return UserApi.error(1005, "登录已过期");
        }
        Long ordered = orders.get(p.get("phone"));
        if (ordered == null) {
            return UserApi.error(1009, "该手机号未订购");
        }
        if (System.currentTimeMillis() - ordered < PROCESSING_MS) {
            return UserApi.error(1010, "订购处理中，请稍候");
        }
        String fdntoken = tokens.computeIfAbsent(p.get("phone"), phone -> {
            String issued = UUID.randomUUID().toString().replace("-", "");
            FdnServer.issueToken(phone, issued);
            return issued;
        });
        return UserApi.ok(new JSONObject().put("fdntoken", fdntoken));
    }
}

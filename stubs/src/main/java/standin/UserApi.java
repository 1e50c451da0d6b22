/*
 * Stand-in for the app's backend (the "ajwebsite"/"website" user API): registered users, the
 * codes issued per phone and action (printed to the log in place of the SMS, checked once) and the
 * user records behind the tokens. State lives in memory for the life of the server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Users are kept by phone number, seeded with one trial account, and codes by phone/action as
 * random six-digit strings. Every route goes through handler, which parses query and form
 * parameters and wraps the answer as statusCode 1 with a result or statusCode 0 with an error code
 * and message. A code is removed only when it matches, so a wrong guess leaves it usable. login
 * replaces the user's token with a fresh one, and a password change clears it, after which
 * userByToken returns null for the old token.
 */
public class UserApi {
    /** A registered user; {@code fields} is the record the login reply carries. */
    public static class User {
        public final String mobile;
        String pwd;
        public String token;
        public final JSONObject fields = new JSONObject();

        User(String mobile, String pwd) {
            this.mobile = mobile;
            this.pwd = pwd;
        }
    }

    private static final Map<String, User> users = new ConcurrentHashMap<String, User>();
    private static final Map<String, String> codes = new ConcurrentHashMap<String, String>();

    static {
        // the trial account the login screen offers (trial_account_value / trial_pwd_value)
        User trial = new User("13900000000", "123456");
        try {
            trial.fields.put("id", "0").put("mobile", trial.mobile).put("user_name", trial.mobile);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        users.put(trial.mobile, trial);
    }

    static void register(StandInServer server) {
        server.route("/api/user/getCaptcha", handler(UserApi::getCaptcha));
        server.route("/api/user/register", handler(UserApi::register));
        server.route("/api/user/login", handler(UserApi::login));
        server.route("/api/user/uppassword", handler(UserApi::upPassword));
    }

    /** The user whose current token this is, or null when the token is stale or unknown. */
    public static User userByToken(String token) {
        for (User user : users.values()) {
            if (token != null && token.equals(user.token)) {
                return user;
            }
        }
        return null;
    }

    /** The code last sent to this phone for this action (what the SMS would say). */
    public static String codeSent(String mobile, String action) {
        return codes.get(mobile + "/" + action);
    }

    interface Api {
        String answer(Map<String, String> params) throws JSONException;
    }

    static HttpHandler handler(final Api api) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    StandInServer.send(ex, 200, api.answer(StandInServer.params(ex)));
                } catch (JSONException e) {
                    StandInServer.send(ex, 500, e.toString());
                }
            }
        };
    }

    public static String ok(Object result) throws JSONException {
        return new JSONObject().put("statusCode", 1).put("result", result).toString();
    }

    public static String error(int code, String msg) throws JSONException {
        return new JSONObject().put("statusCode", 0)
                .put("error", new JSONObject().put("code", code).put("msg", msg)).toString();
    }

    private static String getCaptcha(Map<String, String> p) throws JSONException {
        String mobile = p.get("mobile");
        String action = p.get("action");
        if ("register".equals(action) && users.containsKey(mobile)) {
            return error(104, "该手机号已注册");
        }
        if ("updatepwd".equals(action) && !users.containsKey(mobile)) {
            return error(105, "该手机号未注册");
        }
        String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
        codes.put(mobile + "/" + action, code);
        System.out.println("SMS to " + mobile + ": " + action + " code " + code);
        return ok(new JSONObject().put("success", "验证码已发送"));
    }

    private static boolean takeCode(Map<String, String> p, String action) {
        String code = p.get("code");
        return code != null && codes.remove(p.get("mobile") + "/" + action, code);
    }

    private static String register(Map<String, String> p) throws JSONException {
        String mobile = p.get("mobile");
        if (users.containsKey(mobile)) {
            return error(104, "该手机号已注册");
        }
        if (!takeCode(p, "register")) {
            return error(105, "验证码错误");
        }
        User user = new User(mobile, p.get("pwd"));
        user.fields.put("id", String.valueOf(users.size() + 1)).put("mobile", mobile).put("user_name", mobile);
        users.put(mobile, user);
        return ok(new JSONObject().put("user", user.fields));
    }

    private static String login(Map<String, String> p) throws JSONException {
        User user = users.get(p.get("mobile"));
        if (user == null || !user.pwd.equals(p.get("pwd"))) {
            return error(101, "用户名或密码错误");
        }
        user.token = UUID.randomUUID().toString().replace("-", "");
        return ok(new JSONObject(user.fields.toString()).put("token", user.token));
    }

    private static String upPassword(Map<String, String> p) throws JSONException {
        User user = users.get(p.get("mobile"));
        if (user == null) {
            return error(105, "该手机号未注册");
        }
        if (!takeCode(p, "updatepwd")) {
            return error(105, "验证码错误");
        }
        user.pwd = p.get("pwd");
        user.token = null;
        return ok(new JSONObject().put("success", "密码修改成功"));
    }
}

/*
 * Stand-in for the app backend's profile and car endpoints: updateuserinfo stores the profile on
 * the user, getprovincecity answers from the province/city data file (an empty list while
 * noProvinces is set), searchfromliyang decodes a
 * VIN (maker from its first three characters, model from the next two, model year from the tenth)
 * against a small table of makers and models, and submitcarinfo stores the chosen car on the user.
 * Each checks the token and answers 1005 when it is stale.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;

public class ProfileApi {
    private static final String[] CAR_FIELDS = {"CJ", "PP", "CXI", "CX", "XSMC", "NK", "PFBZ", "CLLX", "ZDJG"};
    public static volatile boolean noProvinces;

    static void register(StandInServer server) {
        server.route("/api/user/updateuserinfo", UserApi.handler(p -> withUser(p, ProfileApi::updateUserInfo)));
        server.route("/api/user/getprovincecity", UserApi.handler(p -> withUser(p, (u, q) -> UserApi.ok(noProvinces
                ? new JSONObject().put("allprovinces", new JSONArray()).put("allcitys", new JSONObject()) : data("provinces.json")))));
        server.route("/api/user/searchfromliyang", UserApi.handler(p -> withUser(p, ProfileApi::searchVin)));
        server.route("/api/user/submitcarinfo", UserApi.handler(p -> withUser(p, ProfileApi::submitCarInfo)));
    }

    interface UserApiCall {
        String answer(UserApi.User user, Map<String, String> params) throws JSONException;
    }

    private static String withUser(Map<String, String> p, UserApiCall call) throws JSONException {
        UserApi.User user = UserApi.userByToken(p.get("token"));
        return user == null ? UserApi.error(1005, "登录已过期，请重新登录") : call.answer(user, p);
    }

    static JSONObject data(String name) throws JSONException {
        try (InputStream in = ProfileApi.class.getResourceAsStream("/standin/" + name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
    }

    private static String updateUserInfo(UserApi.User user, Map<String, String> p) throws JSONException {
        synchronized (user) {
            user.fields.put("realname", p.get("realname")).put("gender", p.get("gender"))
                    .put("cityid", p.get("cityid")).put("residecity", p.get("cityname"))
                    .put("carnum", p.get("carnum")).put("model", p.get("model"));
            return UserApi.ok(new JSONObject(user.fields.toString()));
        }
    }

    private static String searchVin(UserApi.User user, Map<String, String> p) throws JSONException {
        String vin = String.valueOf(p.get("vinNum")).trim().toUpperCase();
        if (!vin.matches("[A-HJ-NPR-Z0-9]{17}")) {
            return UserApi.error(1003, "VIN码格式不正确");
        }
        JSONObject table = data("vin.json");
        int year = 1980 + table.getString("years").indexOf(vin.charAt(9));
        if (year < 1980) {
            return UserApi.error(1003, "VIN码格式不正确");
        }
        if (year + 30 <= Calendar.getInstance().get(Calendar.YEAR)) {
            year += 30;
        }
        JSONArray styles = new JSONArray();
        JSONArray makers = table.getJSONArray("makers");
        for (int i = 0; i < makers.length(); i++) {
            JSONObject maker = makers.getJSONObject(i);
            if (!vin.startsWith(maker.getString("wmi"))) {
                continue;
            }
            JSONArray models = maker.getJSONArray("models");
            for (int j = 0; j < models.length(); j++) {
                JSONObject model = models.getJSONObject(j);
                if (vin.startsWith(model.getString("vds"), 3)) {
                    JSONObject style = new JSONObject(model.toString()).put("CJ", maker.getString("CJ"))
                            .put("PP", maker.getString("PP")).put("NK", String.valueOf(year));
                    style.remove("vds");
                    style.put("XSMC", style.getString("PP") + style.getString("CXI") + " " + year + "款 " + style.getString("CX"));
                    styles.put(style);
                }
            }
        }
        return styles.length() == 0 ? UserApi.error(1004, "未查到该VIN码对应的车型") : UserApi.ok(styles);
    }

    private static String submitCarInfo(UserApi.User user, Map<String, String> p) throws JSONException {
        JSONObject car = new JSONObject().put("vinNum", p.get("vinNum")).put("engineNum", p.get("engineNum"));
        for (String field : CAR_FIELDS) {
            car.put(field, p.get(field));
        }
        synchronized (user) {
            user.fields.put("carinfo", car);
        }
        return UserApi.ok(new JSONObject().put("success", "提交成功"));
    }
}

/*
 * Posts a request object as a URL-encoded form to the server path and turns the JSON answer into a
 * callback. The callback gets onSuccess with the data object's text when code is 0, and onError
 * with the code otherwise. Subclasses reuse this flow by passing another path and request type.
 * run executes on a pool thread, so the callback fires there.
 */
package com.albetor.sdk.jobs;

import com.albetor.sdk.job.Job;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;

/**
 * Authenticates the user at the FDN server and pulls the config. The server answers
 * {"code":0,"data":{config}} or a refusal code; a failed connection is -1, an unreadable
 * answer -3.
 */
public class AuthJob extends Job {

    /** The FDN auth server; the JVM's HTTP proxy setting applies. */
    static final String SERVER = "http://fdn.auth.server/fdn/";

    public interface Callback {
        void onError(int errorCode);

        void onSuccess(String configJson);
    }

    public static final class Request {
        public String appKey;
        public String imei;
        public String imsi;
        public String osVersion;
        public String sdkVersion;
        public String packageName;
        public String phoneNumber;
        public String token;
        public String version;
        public String networkType;
        public int callId;
    }

    private final String url;
    /**
     * Any object will do. form sends its public fields, and the field names become the form keys.
     */
    private final Object request;
    /**
     * Optional. Without it, run still posts but drops the outcome.
     */
    private Callback callback;

    public AuthJob(Request request) {
        this("auth", request);
    }

    AuthJob(String path, Object request) {
        this.url = SERVER + path;
        this.request = request;
    }

    public AuthJob setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /** The request's public fields as a form body. */
    private String form() throws IllegalAccessException, UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        // Reflection lists public fields, inherited ones included, in no set order, so the key
        // order may vary. For example, appKey "a b" and callId 3 give appKey=a+b and callId=3,
        // joined by &.
        for (Field field : request.getClass().getFields()) {
            Object value = field.get(request);
            form.append(form.length() == 0 ? "" : "&").append(field.getName()).append('=')
                    .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
        }
        return form.toString();
    }

    @Override
    public void run() {
        int code;
        String data = null;
        try {
            JSONObject answer = new JSONObject(post(url, form().getBytes("UTF-8"),
                    "application/x-www-form-urlencoded"));
            // A missing code counts as unreadable (-3). Any other code from the server is passed
            // on as it is.
            code = answer.optInt("code", -3);
            // Code 0 without a data object throws JSONException and ends as -3.
            data = code == 0 ? answer.getJSONObject("data").toString() : null;
        } catch (IOException e) {
            // Covers connection failures and non-200 statuses raised by post.
            code = -1;
        } catch (JSONException | IllegalAccessException e) {
            code = -3;
        }
        if (callback != null) {
            // data is set only for code 0 with a data object, so every other path reports its
            // code.
            if (data != null) {
                callback.onSuccess(data);
            } else {
                callback.onError(code);
            }
        }
    }
}

/*
 * Carries a set of string fields that are filled from a JSON text and written back to JSON under
 * the same keys. parse and toJson share one key list, so a toJson result parses back into equal
 * fields. report stores that JSON text in the given preferences under the key "event_domain".
 * Every field starts as an empty string.
 */
package com.albetor.sdk.auxiliary.fdn;

import com.albetor.sdk.proxy.agent.FdnPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class FdnEventInfo {

    /** 客户端IP */
    private String clientIp = "";

    /** 用户IP地址归属地 */
    private String clientIpArea = "";

    /** 用户IMSI */
    private String imsi = "";

    /** 启动时间 */
    private String startTime = "";

    /** 用户手机号 */
    private String mobileNum = "";

    /** 用户订购产品代码 */
    private String orderingCode = "";

    /** 流量上限 */
    private String dataLimit = "";

    /** Token */
    private String token = "";

    /** 网络类型 */
    private String networkType = "";

    /**
     * Unlike its neighbours it has no descriptive comment, but it is parsed and serialized under
     * the key "fdnHost" like the others.
     */
    private String fdnHost = "";

    /** 上报地址 */
    private String reportUrl = "";

    /**
     * 从JSON文本中解析出所有字段，并填充到 FdnEventInfo 对象中<br>
     * @param jsonText JSON文本
     * @return 获得一个 FdnEventInfo 对象，文本为 null 或无法解析时返回 null
     */
    public static FdnEventInfo parse(final String jsonText) {
        // A null text yields null before any JSON work is attempted.
        if (jsonText == null) return null;
        JSONObject jsonObj = null;
        try {
            // Throws JSONException for text that is not a JSON object, which lands in the catch
            // and makes the method return null.
            jsonObj = new JSONObject(jsonText);
            FdnEventInfo eventInfo = new FdnEventInfo();
            // optString returns an empty string for a missing key, so absent fields stay empty
            // rather than null. A non-string value is stored as its string form.
            eventInfo.setClientIp(jsonObj.optString("clientIp"));
            // The JSON key "clientIp_area" differs from the field name clientIpArea, so it must
            // match the key used in toJson.
            eventInfo.setClientIpArea(jsonObj.optString("clientIp_area"));
            eventInfo.setImsi(jsonObj.optString("imsi"));
            eventInfo.setStartTime(jsonObj.optString("startTime"));
            eventInfo.setMobileNum(jsonObj.optString("mobileNum"));
            eventInfo.setOrderingCode(jsonObj.optString("orderingCode"));
            eventInfo.setDataLimit(jsonObj.optString("dataLimit"));
            eventInfo.setToken(jsonObj.optString("token"));
            eventInfo.setNetworkType(jsonObj.optString("networkType"));
            eventInfo.setFdnHost(jsonObj.optString("fdnHost"));
            eventInfo.setReportUrl(jsonObj.optString("reportUrl"));
            return eventInfo;
        } catch (JSONException ignored) {
        }
        // Reached only when the JSON failed to parse.
        return null;
    }

    public final String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so a field set to null through a
            // setter is left out of the output.
            jsonObject.put("clientIp", clientIp);
            jsonObject.put("clientIp_area", clientIpArea);
            jsonObject.put("imsi", imsi);
            jsonObject.put("startTime", startTime);
            jsonObject.put("mobileNum", mobileNum);
            jsonObject.put("orderingCode", orderingCode);
            jsonObject.put("dataLimit", dataLimit);
            jsonObject.put("token", token);
            jsonObject.put("networkType", networkType);
            jsonObject.put("fdnHost", fdnHost);
            jsonObject.put("reportUrl", reportUrl);
        } catch (JSONException ignored) {
        }                        
        // The object is still returned if a put failed, holding only the keys added before the
        // failure.
        return jsonObject.toString();
    }

    /**
     * Returns whatever putString reports. pref must not be null, or this throws
     * NullPointerException.
     */
    public final boolean report(FdnPreferences pref) {
        return pref.putString("event_domain", toJson());        
    }

    // setter & getter

    public final String getClientIp() {
        return clientIp;
    }

    public final void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public final String getClientIpArea() {
        return clientIpArea;
    }

    public final void setClientIpArea(String clientIpArea) {
        this.clientIpArea = clientIpArea;
    }

    public final String getImsi() {
        return imsi;
    }

    public final void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public final String getStartTime() {
        return startTime;
    }

    public final void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public final String getMobileNum() {
        return mobileNum;
    }

    public final void setMobileNum(String mobileNum) {
        this.mobileNum = mobileNum;
    }

    public final String getOrderingCode() {
        return orderingCode;
    }

    public final void setOrderingCode(String orderingCode) {
        this.orderingCode = orderingCode;
    }

    public final String getDataLimit() {
        return dataLimit;
    }

    public final void setDataLimit(String dataLimit) {
        this.dataLimit = dataLimit;
    }

    public final String getToken() {
        return token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final String getNetworkType() {
        return networkType;
    }

    public final void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public final String getFdnHost() {
        return fdnHost;
    }

    public final void setFdnHost(String fdnHost) {
        this.fdnHost = fdnHost;
    }

    public final String getReportUrl() {
        return reportUrl;
    }

    public final void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }
}

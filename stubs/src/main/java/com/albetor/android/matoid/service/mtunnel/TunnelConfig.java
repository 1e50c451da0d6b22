/* Stand-in for the tunnel engine's Java binding: the config, serialized as JSON bytes. */
package com.albetor.android.matoid.service.mtunnel;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class TunnelConfig {

    final JSONObject json;

    TunnelConfig(JSONObject json) {
        this.json = json;
    }

    static TunnelConfig parse(byte[] bytes) {
        try {
            return new TunnelConfig(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            return null;
        }
    }

    public byte[] toByteArray() {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}

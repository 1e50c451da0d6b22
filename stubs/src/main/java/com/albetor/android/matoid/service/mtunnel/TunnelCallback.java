/* Stand-in for the tunnel engine's Java binding: what the engine asks of and tells the SDK. */
package com.albetor.android.matoid.service.mtunnel;

public abstract class TunnelCallback {

    public abstract int getNetworkTypeCode();

    public abstract void onHttpFailed(int errCode, String badAddress, String url);

    public abstract void onFlowConsumed(String bytes);

    /** The values of the auth headers for a request to the given URL. */
    public abstract String[] buildAuthHeaders(String url);
}

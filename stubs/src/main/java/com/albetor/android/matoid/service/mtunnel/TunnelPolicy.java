/* Stand-in for the tunnel engine's Java binding (the native library is not available): TunnelPolicy. */
package com.albetor.android.matoid.service.mtunnel;

public enum TunnelPolicy {
    PROXY, DIRECT
}

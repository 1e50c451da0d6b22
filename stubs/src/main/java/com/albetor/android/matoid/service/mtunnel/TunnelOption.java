/* Stand-in for the tunnel engine's Java binding (the native library is not available): TunnelOption. */
package com.albetor.android.matoid.service.mtunnel;

public enum TunnelOption {
    DEBUG_LOG
}

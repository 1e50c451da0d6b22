/* Stand-in for the tunnel engine's Java binding (the native library is not available): TunnelType. */
package com.albetor.android.matoid.service.mtunnel;

public enum TunnelType {
    HTTP
}

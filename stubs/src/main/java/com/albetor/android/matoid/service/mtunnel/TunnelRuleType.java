/* Stand-in for the tunnel engine's Java binding (the native library is not available): TunnelRuleType. */
package com.albetor.android.matoid.service.mtunnel;

public enum TunnelRuleType {
    REGEX
}

/*
 * Handles the reply to the auth request made by HttpFailedHandler for a request-timeout failure.
 * On success it parses the config and saves the old IP in previousIp if the node changed. It then
 * installs the current config with the reply's node, key, tag, flow, timestamp and log-policy
 * fields, refreshes the proxy route and logs an event under code 40109. Busy is released in every
 * case. On error it logs the error code, escalates to reportErrorEvent, which may pause the
 * service, and releases busy.
 */
package com.albetor.sdk.auxiliary.fdn;

import com.albetor.sdk.config.FdnConfig;
import com.albetor.sdk.jobs.AuthJob;
import com.albetor.sdk.proxy.agent.FDNAgent;
import com.albetor.sdk.util.Logger;

final class UpdateCallback implements AuthJob.Callback {
    private HttpFailedHandler owner;


    UpdateCallback(HttpFailedHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onSuccess(String data) {
        try {
            FdnConfig updated = FdnConfig.parse(data);
            if (updated == null) {
                Logger.info(HttpFailedHandler.logTag, "response data parse error");
                return;
            }
            // Unlike EnlargeCallback, a reply with the same IP still replaces the other fields and
            // refreshes the route.
            FdnConfig cached = owner.manager.getConfig().copy();
            if (!cached.getIp().equals(updated.getIp())) {
                owner.previousIp = cached.getIp();
            }
            cached.setIp(updated.getIp());
            cached.setPort(updated.getPort());
            cached.setAuthKey(updated.getAuthKey());
            cached.setAppTag(updated.getAppTag());
            cached.setFreeFlowFlag(updated.getFreeFlowFlag());
            cached.setBaseTimeStamp(updated.getBaseTimeStamp());
            cached.setLogPolicy(updated.getLogPolicy());
            Logger.info(HttpFailedHandler.logTag, "update config,ip: " + cached.getIp());
            owner.manager.updateConfig(cached);
            owner.manager.refreshProxyRoute();
            FDNAgent.sendEvent(FdnEventLog.LogEntry.create(owner.manager.getContext(), 1, 40109, "", "",
                    String.valueOf(10000)));
        } finally {
            owner.scheduleBusyReset();
        }
    }

    @Override
    public final void onError(int errorCode) {
        FDNAgent.sendEvent(FdnEventLog.LogEntry.create(owner.manager.getContext(), 1, 40109, "", "",
                String.valueOf(errorCode)));
        // -10 is the handler's errorGeneric code, which reportErrorEvent turns into a SERVER_ERROR
        // pause.
        owner.reportErrorEvent(-10);
        owner.scheduleBusyReset();
    }
}

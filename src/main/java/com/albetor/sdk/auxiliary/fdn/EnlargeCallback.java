/*
 * Handles the reply to an enlarge request made by HttpFailedHandler. On success it parses the
 * returned node config. If the node IP has not changed, it stops there. Otherwise it saves the old
 * IP in the handler's previousIp, installs a copy of the current config carrying the new node
 * fields, refreshes the proxy route and logs an event. Every success path, including a parse
 * failure and an unchanged node, ends by scheduling the handler's busy reset. On error it
 * schedules the reset and passes the code to reportHttpError.
 */
package com.albetor.sdk.auxiliary.fdn;

import com.albetor.sdk.config.FdnConfig;
import com.albetor.sdk.jobs.AuthJob;
import com.albetor.sdk.proxy.agent.FDNAgent;
import com.albetor.sdk.util.Logger;

final class EnlargeCallback implements AuthJob.Callback {
    private HttpFailedHandler owner;

    EnlargeCallback(HttpFailedHandler owner) {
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
            FdnConfig current = owner.manager.getConfig();
            if (current.getIp().equals(updated.getIp())) {
                Logger.info(HttpFailedHandler.logTag, "the node has not changed, so not updated");
                return;
            }
            if (!current.getIp().equals(updated.getIp())) {
                owner.previousIp = current.getIp();
            }
            FdnConfig cloned = current.copy();
            cloned.setIp(updated.getIp());
            cloned.setPort(updated.getPort());
            cloned.setAuthKey(updated.getAuthKey());
            cloned.setAppTag(updated.getAppTag());
            cloned.setFreeFlowFlag(updated.getFreeFlowFlag());
            cloned.setBaseTimeStamp(updated.getBaseTimeStamp());
            // Unlike the other update paths, the flow limit comes from the current config rather
            // than from the reply.
            cloned.setFlowLimit(current.getFlowLimit());
            Logger.info(HttpFailedHandler.logTag, "will update node to: " + cloned.getIp());
            owner.manager.updateConfig(cloned);
            owner.manager.refreshProxyRoute();
            FDNAgent.sendEvent(FdnEventLog.LogEntry.create(owner.manager.getContext(), 1, owner.node.code, "", updated.getIp(),
                    String.valueOf(10000)));
        } finally {
            owner.scheduleBusyReset();
        }
    }

    @Override
    public final void onError(int errorCode) {
        owner.scheduleBusyReset();
        owner.reportHttpError(errorCode);
    }
}

/*
 * Lets a background network check report back through HttpFailedHandler's main-looper handler,
 * posting 0 for a normal network and 1 for an error.
 */
package com.albetor.sdk.auxiliary.fdn;

public class NodeMessenger {
    final HttpFailedHandler owner;

    NodeMessenger(HttpFailedHandler owner) {
        this.owner = owner;
    }

    public void notifyNormal() {
        owner.handler.obtainMessage(0).sendToTarget();
    }

    public void notifyError() {
        owner.handler.obtainMessage(1).sendToTarget();
    }
}

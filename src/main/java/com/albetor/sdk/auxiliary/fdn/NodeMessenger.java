package com.albetor.sdk.auxiliary.fdn;

/**
 * Lets a background detection thread reach HttpFailedHandler on its handler's looper: 0 for
 * normal, 1 for error.
 */
public class NodeMessenger {
    final HttpFailedHandler outer;

    NodeMessenger(HttpFailedHandler node) {
        outer = node;
    }

    public void notifyNormal() {
        outer.handler.obtainMessage(0).sendToTarget();
    }

    public void notifyError() {
        outer.handler.obtainMessage(1).sendToTarget();
    }
}

/*
 * Delivers network-check results on the given looper back to HttpFailedHandler. Message 0 calls
 * onNetworkNormal, which re-fetches the node config, and message 1 calls onNetworkError; other
 * message codes are ignored.
 */
package com.albetor.sdk.auxiliary.fdn;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class MessageHandler extends Handler {

    private HttpFailedHandler owner;

    MessageHandler(HttpFailedHandler owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                this.owner.onNetworkNormal();
                break;
            case 1:
                this.owner.onNetworkError();
                break;
        }
    }
}

/*
 * Callbacks for service start, pause, resume and flow-limit versus current-flow traffic updates.
 */
package com.albetor.sdk.proxy.agent;

public interface  IFDNServiceCallback {

	void onServiceStart(int responseCode);

	void onServicePause(int reason);

	void onServiceResume(int reason);

	void onServiceNotifyTrafficWithQuotas(long flowLimit, long flowCurrent);


}

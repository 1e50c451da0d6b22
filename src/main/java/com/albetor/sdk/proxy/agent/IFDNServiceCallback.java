package com.albetor.sdk.proxy.agent;

public interface  IFDNServiceCallback {

	void onServiceStart(int serverPort);

	void onServicePause(int serverPort);

	void onServiceResume(int serverPort);

	void onServiceNotifyTrafficWithQuotas(long rxTraffic, long quotas);


}

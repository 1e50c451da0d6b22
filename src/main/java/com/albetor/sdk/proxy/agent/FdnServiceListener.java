/*
 * Adds stop, error and reset events to the service callback.
 */
package com.albetor.sdk.proxy.agent;

public interface FdnServiceListener extends IFDNServiceCallback
{
	void onServiceStop();

	void onServiceError();

	void onServiceReset();
}

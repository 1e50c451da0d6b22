/*
 * Holds a running flag and a webview-support flag.
 */
package com.albetor.sdk.proxy.agent;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FdnServiceState
{
	private boolean running = true;
	/**
	 * Atomic so a set on one thread is seen by reads on another; running has no such guarantee.
	 */
	private final AtomicBoolean webviewSupported = new AtomicBoolean(false);

	private void setRunning(boolean running)
	{
		this.running = running;
	}

	public final void setWebviewSupported(boolean webviewSupported)
	{
		this.webviewSupported.set(webviewSupported);
	}

	public final boolean getRunning()
	{
		return this.running;
	}

	public final boolean getWebviewSupported()
	{
		return this.webviewSupported.get();
	}
}

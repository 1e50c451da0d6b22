/*
 * Holds per-proxy state: active and started flags, a webview-support flag, a P2P I/O callback,
 * plus address, session key and token that only this class's private accessors can reach.
 */
package com.albetor.sdk.proxy.state;

import com.albetor.sdk.proxy.Proxy;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ProxyCallbackState
{
	/**
	 * Starts true, while started starts false, so a new object reads as active but not yet
	 * started.
	 */
	private boolean active = true;
	/**
	 * Atomic so writes from one thread are seen by reads on another; the other fields lack this
	 * guarantee.
	 */
	private final AtomicBoolean webviewSupported = new AtomicBoolean(false);
	private String address = null;
	private String sessionKey = null;
	private String token = null;

	private Proxy.P2PIoCallback callback;

	private boolean started = false;

	private void setAddress(String address)
	{
		this.address = address;
	}

	private void setSessionKey(String sessionKey)
	{
		this.sessionKey = sessionKey;
	}

	private void setToken(String token)
	{
		this.token = token;
	}

	private String getAddress()
	{
		return this.address;
	}

	private String getSessionKey()
	{
		return this.sessionKey;
	}

	private String getToken()
	{
		return this.token;
	}

	public final void setCallback(Proxy.P2PIoCallback cb)
	{
		this.callback = cb;
	}

	public final void setStarted(boolean started)
	{
		this.started = started;
	}

	public final boolean getStarted()
	{
		return this.started;
	}

	public final void setActive(boolean on)
	{
		this.active = on;
	}

	public final boolean getActive()
	{
		return this.active;
	}

	public final void setWebviewSupported(boolean webviewSupported)
	{
		this.webviewSupported.set(webviewSupported);
	}

	public final boolean getWebviewSupported()
	{
		return this.webviewSupported.get();
	}

	/**
	 * Returns null until setCallback runs.
	 */
	public final Proxy.P2PIoCallback getCallback()
	{
		return callback;
	}
}

package com.albetor.sdk.proxy.agent;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FdnServiceState
{
	private boolean running = true;
	private final AtomicBoolean paused = new AtomicBoolean(false);

	private void setRunning(boolean running)
	{
		this.running = running;
	}

	// The argument is ignored; the flag can only be switched on.
	public final void setPaused(boolean paused)
	{
		this.paused.set(true);
	}

	public final boolean getRunning()
	{
		return this.running;
	}

	public final boolean getPaused()
	{
		return this.paused.get();
	}
}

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

	public final void setPaused(boolean paused)
	{
		this.paused.set(paused);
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

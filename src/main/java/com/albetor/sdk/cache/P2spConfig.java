/*
 * Holds cache settings with defaults: a local cache path and port, tracker and NAT traversal
 * endpoints, block and storage limits, m3u8 buffering thresholds and two regexes. fromJson
 * overlays whatever keys a JSON object carries onto the current values, and toJson writes every
 * field back under the same key names, Base64-encoding the two regexes.
 */
package com.albetor.sdk.cache;

import android.util.Base64;

import com.albetor.sdk.config.CacheConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class P2spConfig extends CacheConfig {
	
	/**
	 * Every field starts at a default that fromJson keeps when its key is missing, so a partial
	 * JSON object changes only the keys it carries.
	 */
	private String cachePath = "/p2sp_cache";
	private int localPort = 25500;
	private String trackerHost = "203.0.113.1";
	private int trackerPort = 51230;
	private String natTraversalHost = "203.0.113.2";
	private int natTraversalPort = 2324;

	private int blockSize = 256;
	/**
	 * 3 * 1024 evaluates to 3072.
	 */
	private int minFileSize = 3 * 1024;
	private int maxStorageUse = 100;
	private int numHttpOneShotBlock = 2;
	private int maxP2pPendingBlock = 5;

	/**
	 * 60 * 60 evaluates to 3600, and the max buffer time below, 3 * 60, to 180.
	 */
	private int m3u8IdleTimeout = 60 * 60;
	private int m3u8MaxPendingTs = 5;
	private int m3u8MaxBufferTime = 3 * 60;
	/**
	 * The on threshold defaults above the off one, 40 against 20; fromJson does not check that
	 * order when either is set.
	 */
	private int bufferTimeTriggerP2pOn = 40;
	private int bufferTimeTriggerP2pOff = 20;
	private boolean m3u8Enable = false;

	/**
	 * Empty by default; fromJson only replaces them with decoded text that is non-null.
	 */
	private String urlRegex = "";
	private String filenameRegex = "";

	public final String getCachePath() {
		return cachePath;
	}

	public final int getLocalPort() {
		return localPort;
	}

	public final String getTrackerHost() {
		return trackerHost;
	}

	public final int getTrackerPort() {
		return trackerPort;
	}

	public final String getNatTraversalHost() {
		return natTraversalHost;
	}

	public final int getNatTraversalPort() {
		return natTraversalPort;
	}

	public final int getBlockSize() {
		return blockSize;
	}

	public final int getMinFileSize() {
		return minFileSize;
	}

	public final int getMaxStorageUse() {
		return maxStorageUse;
	}

	public final int getNumHttpOneShotBlock() {
		return numHttpOneShotBlock;
	}

	public final int getMaxP2pPendingBlock() {
		return maxP2pPendingBlock;
	}

	public final int getM3u8IdleTimeout() {
		return m3u8IdleTimeout;
	}

	public final int getM3u8MaxPendingTs() {
		return m3u8MaxPendingTs;
	}

	public final int getM3u8MaxBufferTime() {
		return m3u8MaxBufferTime;
	}

	public final int getBufferTimeTriggerP2pOn() {
		return bufferTimeTriggerP2pOn;
	}

	public final int getBufferTimeTriggerP2pOff() {
		return bufferTimeTriggerP2pOff;
	}

	public final boolean isM3u8Enable() {
		return m3u8Enable;
	}

	public final String getUrlRegex() {
		return urlRegex;
	}

	public final String getFilenameRegex() {
		return filenameRegex;
	}

	/**
	 * json must be non-null; each current field value serves as the fallback, so calling this
	 * again merges a second object over the first, and it always returns true.
	 */
	@Override
	public final boolean fromJson(JSONObject json) {
		this.cachePath = json.optString("cachePath", this.cachePath);
		this.localPort = json.optInt("localPort", this.localPort);
		this.trackerHost = json.optString("trackerHost", this.trackerHost);
		this.trackerPort = json.optInt("trackerPort", this.trackerPort);
		this.natTraversalHost = json.optString("natTraversalHost", this.natTraversalHost);
		this.natTraversalPort = json.optInt("natTraversalPort", this.natTraversalPort);
		this.blockSize = json.optInt("blockSize", this.blockSize);
		this.minFileSize = json.optInt("minFileSize", this.minFileSize);
		this.maxStorageUse = json.optInt("maxStorageUse", this.maxStorageUse);
		this.numHttpOneShotBlock = json.optInt("numHttpOneShotBlock", this.numHttpOneShotBlock);
		this.maxP2pPendingBlock = json.optInt("maxP2pPendingBlock", this.maxP2pPendingBlock);
		this.m3u8IdleTimeout = json.optInt("m3u8IdleTimeout", this.m3u8IdleTimeout);
		this.m3u8MaxPendingTs = json.optInt("m3u8MaxPendingTs", this.m3u8MaxPendingTs);
		this.m3u8MaxBufferTime = json.optInt("m3u8MaxBufferTime", this.m3u8MaxBufferTime);
		this.bufferTimeTriggerP2pOn = json.optInt("bufferTimeTriggerP2pOn", this.bufferTimeTriggerP2pOn);
		this.bufferTimeTriggerP2pOff = json.optInt("bufferTimeTriggerP2pOff", this.bufferTimeTriggerP2pOff);
		this.m3u8Enable = json.optBoolean("m3u8Enable", this.m3u8Enable);
		// A null result leaves the previous regex in place.
		String regex = optBase64String(json, "urlRegex", true);
		if (regex != null) {
			this.urlRegex = regex;
		}
		regex = optBase64String(json, "filenameRegex", true);
		if (regex != null) {
			this.filenameRegex = regex;
		}
		return true;
	}

	/**
	 * Emits every field under the exact key fromJson reads, so the output can be passed back to
	 * fromJson.
	 */
	@Override
	public final JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("cachePath", cachePath);
		obj.put("localPort", localPort);
		obj.put("trackerHost", trackerHost);
		obj.put("trackerPort", trackerPort);
		obj.put("natTraversalHost", natTraversalHost);
		obj.put("natTraversalPort", natTraversalPort);

		obj.put("blockSize", blockSize);
		obj.put("minFileSize", minFileSize);
		obj.put("maxStorageUse", maxStorageUse);
		obj.put("numHttpOneShotBlock", numHttpOneShotBlock);
		obj.put("maxP2pPendingBlock", maxP2pPendingBlock);

		obj.put("m3u8IdleTimeout", m3u8IdleTimeout);
		obj.put("m3u8MaxPendingTs", m3u8MaxPendingTs);
		obj.put("m3u8MaxBufferTime", m3u8MaxBufferTime);
		obj.put("bufferTimeTriggerP2pOn", bufferTimeTriggerP2pOn);
		obj.put("bufferTimeTriggerP2pOff", bufferTimeTriggerP2pOff);
		obj.put("m3u8Enable", m3u8Enable);

		// The regexes are encoded with the platform default charset into the Base64 form fromJson
		// reads.
		obj.put("urlRegex", Base64.encodeToString(urlRegex.getBytes(), Base64.DEFAULT));
		obj.put("filenameRegex", Base64.encodeToString(filenameRegex.getBytes(), Base64.DEFAULT));
		return obj;
	}
}

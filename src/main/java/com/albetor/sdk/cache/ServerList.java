/*
 * Holds primary and backup host lists and a mode; isValid needs both lists set, the backups
 * non-empty and a mode of 0 or 1.
 */
package com.albetor.sdk.cache;

import java.util.List;

public final class ServerList {
	private static int MODE_RANDOM = 0;
	private static int MODE_DEFAULT = 1;
	public int mode = MODE_RANDOM;
	public List<String> primaryHosts;
	public List<String> backupHosts;

	public final boolean isValid() {
		return primaryHosts != null && backupHosts != null && !backupHosts.isEmpty()
				&& (mode == MODE_RANDOM || mode == MODE_DEFAULT);
	}
}

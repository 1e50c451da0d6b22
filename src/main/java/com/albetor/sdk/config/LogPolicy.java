/*
 * Parses and holds log-reporting settings: a report URL, an access-log policy with an open flag,
 * report rates and a condition, and a debug-log policy with an open flag and a file size. Each of
 * the three parse methods turns a null JSON object into defaults and turns any thrown error into a
 * logged null result. The copy constructor copies field values into fresh sub-policies, and the
 * isDisabled, isUnlimited and isConditionDefault checks derive states from the open flag and the
 * numbers.
 */
package com.albetor.sdk.config;

import com.albetor.sdk.util.Logger;

import org.json.JSONObject;

public final class LogPolicy {
	
	private static final String logTag = Logger.makeTag("FDNLogPolicy");
	/**
	 * Stays null unless parse receives a non-null object, which sets it to an empty string when
	 * the key is missing.
	 */
	private String reportUrl;
	private AccessLogPolicy accessLogPolicy = new AccessLogPolicy();
	private DebugLogPolicy debugLogPolicy = new DebugLogPolicy();

	public LogPolicy() {}

	/**
	 * Copies values into the sub-policies this instance already created, so the copy shares no
	 * sub-policy object with other.
	 */
	public LogPolicy(LogPolicy other) {
		this.reportUrl = other.reportUrl;
		this.accessLogPolicy.setOpen(other.accessLogPolicy.isOpen());
		this.accessLogPolicy.setReportRate(other.accessLogPolicy.getReportRate());
		this.accessLogPolicy.setMaxReportRate(other.accessLogPolicy.getMaxReportRate());
		this.accessLogPolicy.setReportCondition(other.accessLogPolicy.getReportCondition());

		this.debugLogPolicy.setOpen(other.debugLogPolicy.isOpen());
		this.debugLogPolicy.setReportFileSize(other.debugLogPolicy.getReportFileSize());
	}
	
	/**
	 * A null argument yields all defaults, and an error is logged and yields null; the sub-policy
	 * parses treat their own missing objects the same way.
	 */
	public static LogPolicy parse(JSONObject logPolicy) {
		LogPolicy instance = null;
		try {
			instance = new LogPolicy();
			if (logPolicy != null) {
				instance.setReportUrl(logPolicy.optString("reportUrl", ""));
				instance.setAccessLogPolicy(AccessLogPolicy.parse(logPolicy.optJSONObject("accessLogPolicy")));
				instance.setDebugLogPolicy(DebugLogPolicy.parse(logPolicy.optJSONObject("debugLogPolicy")));
			}
		} catch (Throwable e) {
			Logger.error(logTag, "parse error", e);
			instance = null;
		}
		return instance;
	}

	public final AccessLogPolicy getAccessLogPolicy() {
		return this.accessLogPolicy;
	}

	public final DebugLogPolicy getDebugLogPolicy() {
		return this.debugLogPolicy;
	}

	public final String getReportUrl() {
		return this.reportUrl;
	}

	private void setAccessLogPolicy(AccessLogPolicy accessLogPolicy) {
		this.accessLogPolicy = accessLogPolicy;
	}

	private void setDebugLogPolicy(DebugLogPolicy debugLogPolicy) {
		this.debugLogPolicy = debugLogPolicy;
	}

	private void setReportUrl(String reportUrl) {
		this.reportUrl = reportUrl;
	}

	public static final class AccessLogPolicy {

		/**
		 * A maxReportRate of -1 is what isUnlimited checks for.
		 */
		private static final int NO_LIMIT = -1;

		private boolean open = false;
		private int reportRate = 10;
		private int maxReportRate = 100;
		private int reportCondition;

		public static AccessLogPolicy parse(JSONObject policy) {
			AccessLogPolicy instance = null;
			try {
				instance = new AccessLogPolicy();
				if (policy != null) {
					instance.setOpen(policy.optBoolean("isOpen", false));
					instance.setReportRate(policy.optInt("reportRate", 10));
					instance.setMaxReportRate(policy.optInt("maxReportRate", 100));
					instance.setReportCondition(policy.optInt("reportCondition", 0));
				}
			} catch (Throwable e) {
				Logger.error(logTag, "parse error", e);
				instance = null;
			}
			return instance;
		}

		/**
		 * Example: open with reportRate 10 and maxReportRate 100 is enabled; maxReportRate 0 or
		 * reportRate 0 disables it, but maxReportRate -1 does not.
		 */
		public final boolean isDisabled() {
			return !open || maxReportRate == 0 || reportRate <= 0;
		}

		/**
		 * True only when open and maxReportRate equals -1; a closed policy is never unlimited.
		 */
		public final boolean isUnlimited() {
			return open && maxReportRate == NO_LIMIT;
		}

		/**
		 * reportCondition defaults to 0, so an open policy parsed without that key counts as
		 * default.
		 */
		public final boolean isConditionDefault() {
			return open && reportCondition == 0;
		}

		public final boolean isOpen() {
			return this.open;
		}

		public final int getReportRate() {
			return this.reportRate;
		}

		public final int getMaxReportRate() {
			return this.maxReportRate;
		}

		public final int getReportCondition() {
			return this.reportCondition;
		}

		public final void setOpen(boolean open) {
			this.open = open;
		}

		public final void setReportRate(int reportRate) {
			this.reportRate = reportRate;
		}

		public final void setMaxReportRate(int maxReportRate) {
			this.maxReportRate = maxReportRate;
		}

		public final void setReportCondition(int reportCondition) {
			this.reportCondition = reportCondition;
		}
	}

	public static final class DebugLogPolicy {

		private boolean open = false;
		private int reportFileSize;
		
		public static DebugLogPolicy parse(JSONObject policy) {
			DebugLogPolicy instance = null;
			try {
				instance = new DebugLogPolicy();
				if (policy != null) {
					instance.setOpen(policy.optBoolean("isOpen", false));
					instance.setReportFileSize(policy.optInt("reportFileSize", 0));
				}
			} catch (Throwable e) {
				Logger.error(logTag, "parse error", e);
				instance = null;
			}
			return instance;
		}

		public final boolean isOpen() {
			return open;
		}

		/**
		 * reportFileSize defaults to 0, so an open debug policy with no size given is still
		 * disabled.
		 */
		public final boolean isDisabled() {
			return !open || reportFileSize <= 0;
		}
		
		public final int getReportFileSize() {
			return reportFileSize;
		}

		public final void setOpen(boolean open) {
			this.open = open;
		}

		public final void setReportFileSize(int reportFileSize) {
			this.reportFileSize = reportFileSize;
		}
	}
}

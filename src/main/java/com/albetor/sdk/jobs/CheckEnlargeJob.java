/*
 * Uses the same flow as AuthJob with the enlarge path. Its request lacks sdkVersion and callId, so
 * those keys are absent from its form.
 */
package com.albetor.sdk.jobs;

/**
 * Asks the FDN server for a replacement node; answered like AuthJob.
 */
public final class CheckEnlargeJob extends AuthJob {

    public static final class Request {
        public String appKey;
        public String imei;
        public String imsi;
        public String osVersion;
        public String packageName;
        public String phoneNumber;
        public String token;
        public String version;
        public String networkType;
    }

    public CheckEnlargeJob(Request request) {
        super("enlarge", request);
    }

    @Override
    public CheckEnlargeJob setCallback(Callback callback) {
        super.setCallback(callback);
        return this;
    }
}

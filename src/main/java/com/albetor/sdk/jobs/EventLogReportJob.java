/*
 * Posts the packet's gzip bytes to the event endpoint of the info's report URL, with the info's
 * JSON URL-encoded into the query.
 */
package com.albetor.sdk.jobs;

import com.albetor.sdk.auxiliary.fdn.FdnEventInfo;
import com.albetor.sdk.auxiliary.fdn.ReportPacket;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Uploads gzipped event lines with the user's info to the report URL of that info.
 */
public final class EventLogReportJob extends ReportJob {

    public EventLogReportJob(ReportPacket packet) {
        super(url(packet.getInfo()), packet.getData(), "application/gzip");
    }

    private static String url(FdnEventInfo info) {
        try {
            // A null info or an empty report URL gives a null URL, which ReportJob does not post
            // and reports as unsent.
            return info == null || info.getReportUrl().isEmpty() ? null
                    : info.getReportUrl() + "/event?info=" + URLEncoder.encode(info.toJson(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}

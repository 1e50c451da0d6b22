/*
 * Pairs an FdnEventInfo with a raw byte payload for event reporting. Instances come only from
 * create. send passes the packet itself to a new EventLogReportJob and executes it, and the
 * getters return the stored values.
 */
package com.albetor.sdk.auxiliary.fdn;

import com.albetor.sdk.jobs.EventLogReportJob;

public final class ReportPacket {

    private FdnEventInfo info;

    private byte[] data;

    private ReportPacket() {}

    /**
     * Stores the given array reference as it is, so later changes to the caller's array show up in
     * the packet.
     */
    public static ReportPacket create(final FdnEventInfo info, final byte[] data) {
        ReportPacket packet = new ReportPacket();
        packet.setInfo(info);
        packet.setData(data);
        return packet;
    }

    private void setInfo(FdnEventInfo info) {
        this.info = info;
    }

    private void setData(byte[] data) {
        this.data = data;
    }

    public final void send() {
        new EventLogReportJob(this).execute();
    }

    public final FdnEventInfo getInfo() {
        return info;
    }

    public final byte[] getData() {
        return data;
    }
}

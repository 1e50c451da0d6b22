/*
 * Receives batches of access log text as a NodeCallback and decides where each batch goes. If the
 * debug log policy is open, or the network is connected, the batch is sent as an
 * AccessLogReportJob through the agent. When the network is connected, the history file is also
 * read whole, sent as one job and deleted. When offline, the batch is appended to that history
 * file on disk, up to a size limit.
 */
package com.albetor.sdk.auxiliary.fdn;

import com.albetor.sdk.proxy.agent.FDNAgent;
import com.albetor.sdk.jobs.AccessLogReportJob;
import com.albetor.sdk.util.FileUtils;
import com.albetor.sdk.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public final class AccessLogSender implements NodeCallback{

    private static final String TAG = Logger.makeTag("FDNAccessLogSender");

    private final FDNAgent proxy;

    private int historyCount;

    public AccessLogSender(FDNAgent proxy) {
        this.proxy = proxy;
    }

    private void sendAccessLog(String log) {
        AccessLogReportJob job = new AccessLogReportJob(proxy, log);
        proxy.executeJob(job);
    }

    /**
     * Returns the whole file with each line ending in "\n", or null on any exception, including a
     * missing file.
     */
    private static String readFileContent(String file) {
        StringBuilder text = new StringBuilder();
        String line = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            while((line = reader.readLine()) != null) {
                text.append(line + "\n");
            }
            reader.close();
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
        return text.toString();
    }

    /**
     * New content is appended only while an existing file is under 1048576 bytes. The size is
     * checked before writing, so one batch can take the file past that size, after which later
     * batches are dropped.
     */
    private void appendHistory(String content) {
        if (content == null) return;

        try {
            String path = proxy.getDeviceInfo().getHistoryLogPath();
            File file = new File(path);
            if (file.exists()) {
                Logger.info(TAG, "history accesslog length: " + file.length()/1024 + "k");
                if (file.length() < 1048576) {
                    // continue
                } else {
                    Logger.info(TAG, "history accesslog length exceed the maximum limit");
                    return;
                }
            } else {
                file.createNewFile();
            }
            Logger.info(TAG, "append to history accesslog");
            // The writer is opened in append mode, so earlier batches are kept.
            FileWriter writer = new FileWriter(file, true);
            writer.write(content);
            writer.close();
        }
        catch(IOException e) {}
        catch (Exception e) {}
    }

    public final void sendHistory() {
        String path = proxy.getDeviceInfo().getHistoryLogPath();
        String log = readFileContent(path);
        if (log != null && log.getBytes().length > 0) {
            AccessLogReportJob job = new AccessLogReportJob(proxy, log);
            proxy.executeJob(job);
            // The file is deleted right after the job is handed to the agent, so the history is
            // removed whatever the upload's outcome.
            FileUtils.deleteFile(path);
        } else {
            Logger.info(TAG, "history debuglog is null");
        }
    }

    @Override
    public final void sendLog(String log) {
        // In debug mode batches are sent without checking the network and without flushing the
        // stored history.
        final boolean debugMode = proxy.getConfig().getLogPolicy().getDebugLogPolicy().isOpen();
        if(debugMode) {
            sendAccessLog(log);
        } else if (proxy.isNetworkConnected()) {
            sendAccessLog(log);
            sendHistory();
        } else {
            appendHistory(log);
        }
    }
}

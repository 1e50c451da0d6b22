/*
 * Checks what the proxy uploads to ReportServer and when: a run's events, access-log batches and
 * history, debug logs and crash files, all kept under fdn/ in the app's files directory. Files are
 * seeded with FdnRun's appending file(), often before startsWith, because several uploads happen
 * at the next start. arrived scans every body received under a kind for a substring, and each text
 * carries the case's unique phone so uploads from earlier cases cannot match.
 */
package com.albetor.sdk.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.albetor.sdk.auxiliary.CrashReporter;
import com.albetor.sdk.auxiliary.StopReporter;
import com.albetor.sdk.proxy.agent.FdnPreferences;

import org.junit.Test;

import java.io.File;
import java.util.List;

import standin.FdnServer;
import standin.ReportServer;

public class FdnReportsTest extends FdnRun {

    private static boolean arrived(String kind, String text) {
        for (String body : ReportServer.received(kind)) {
            if (body.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eventsOfARunAreUploadedWithItsBaseInfoAtTheNextStart() throws Exception {
        startsWith(0);
        FDNProxy.stop();
        File events = new File(context.getFilesDir(), "fdn/event.log");
        String line = new String(java.nio.file.Files.readAllBytes(events.toPath()), "UTF-8");
        // The stop leaves an event line for this run with the fields 0 and 0; the whole line is
        // kept to find it in the upload.
        assertTrue(line, line.contains("\t0\t0\t"));
        startsWith(0);
        // The events are uploaded at the second start, not at the stop.
        until("event upload", () -> arrived("event", line));
    }

    @Test
    public void accessLogBatchesAndHistoryAreUploadedUnlessTheUserChanged() throws Exception {
        // With reportRate 2, batches are expected to hold two access lines, as the wait below
        // checks.
        FdnServer.setLogPolicy(phone, "\"accessLogPolicy\":{\"isOpen\":true,\"reportRate\":2,\"maxReportRate\":4}");
        // History present before the start is uploaded and its file then deleted.
        File history = file("fdn/access/history.log", "kept " + phone + "\n");
        startsWith(0);
        until("history upload", () -> arrived("access", "kept " + phone));
        assertFalse(history.exists());
        // The wait below reads this same list's size again, so it relies on the list growing as
        // bodies arrive.
        List<String> access = ReportServer.received("access");
        int before = access.size();
        until("a batch of two lines", () -> {
            get();
            // split drops trailing empty strings, so a body "a /page\nb /page\n" gives the two
            // pieces "a " and "b ".
            return access.size() > before && access.get(access.size() - 1).split("/page\n").length == 2;
        });

        FDNProxy.stop();
        file("fdn/access/history.log", "stale " + phone + "\n");
        String token = "fedcba9876543210fedcba9876543210";
        FdnServer.issueToken(phone, token);
        // New FDN info saved before the next start makes it delete the stale history unsent, as
        // the two checks below show.
        FDNProxy.saveFDNInfo(context, phone, token);
        startsWith(0);
        assertFalse(history.exists());
        int next = access.size();
        until("a batch of the new user", () -> get() != null && access.size() > next);
        assertFalse(arrived("access", "stale " + phone));
    }

    @Test
    public void accessLogLinesEndedByTwoBytesAreSentWhole() throws Exception {
        FdnServer.setLogPolicy(phone, "\"accessLogPolicy\":{\"isOpen\":true,\"reportRate\":2,\"maxReportRate\":4}");
        startsWith(0);
        // Written after the start, so the lines come from the live access.log; they must arrive
        // whole with CRLF turned into LF.
        file("fdn/access/access.log", "one " + phone + "\r\ntwo " + phone + "\r\n");
        until("a first batch", () -> arrived("access", "one " + phone + "\ntwo " + phone + "\n"));
        // The second pair is appended to the same file and must also arrive whole.
        file("fdn/access/access.log", "three " + phone + "\r\nfour " + phone + "\r\n");
        until("the next batch", () -> arrived("access", "three " + phone + "\nfour " + phone + "\n"));
    }

    @Test
    public void debugLogOfTheLastRunAndAFullLogAreUploaded() throws Exception {
        // The 1100-character line written below is what exceeds reportFileSize 1.
        FdnServer.setLogPolicy(phone, "\"debugLogPolicy\":{\"isOpen\":true,\"reportFileSize\":1}");
        // A debug.log present at start counts as the last run's log and is uploaded then.
        File log = file("fdn/debug.log", "last run " + phone + "\n");
        startsWith(0);
        until("last log upload", () -> arrived("debug", "last run " + phone));
        FdnPreferences preferences = FdnPreferences.getInstance(context);
        // The last run's upload leaves the debug-reported flag unset; only a full log sets it.
        assertFalse(preferences.isDebugReported());
        file("fdn/debug.log", new String(new char[1100]).replace('\0', 'x') + phone + "\n");
        until("full log upload", preferences::isDebugReported);
        assertTrue(arrived("debug", "x" + phone));
        // The full log is uploaded without deleting debug.log.
        assertTrue(log.exists());
    }

    @Test
    public void aFullDebugLogIsSentOnceAndWhatFollowsItNext() throws Exception {
        FdnServer.setLogPolicy(phone, "\"debugLogPolicy\":{\"isOpen\":true,\"reportFileSize\":1}");
        startsWith(0);
        file("fdn/debug.log", new String(new char[1100]).replace('\0', 'x') + phone + "\n");
        until("full log upload", FdnPreferences.getInstance(context)::isDebugReported);
        FDNProxy.stop();
        // The flag set in the previous run does not keep the next run from uploading its own full
        // log.
        startsWith(0);
        file("fdn/debug.log", new String(new char[1100]).replace('\0', 'y') + phone + "\n");
        until("next full log upload", () -> arrived("debug", "y" + phone));
        // The x log must appear in exactly one upload, so the second run does not send it again.
        assertEquals(1, ReportServer.received("debug").stream().filter(body -> body.contains("x" + phone)).count());
    }

    @Test
    public void aCrashOfARunIsUploadedAtTheNextStart() throws Exception {
        startsWith(0);
        // A crash reported during the run is stored as one file under fdn/crash once the stop
        // swaps in a StopReporter.
        CrashReporter.get().report(new IllegalStateException("crash of " + phone));
        FDNProxy.stop();
        assertTrue(CrashReporter.get() instanceof StopReporter);
        File crashes = new File(context.getFilesDir(), "fdn/crash");
        assertEquals(1, crashes.list().length);
        startsWith(0);
        // At the next start the crash is uploaded and its file deleted.
        until("crash upload", () -> arrived("crash", "crash of " + phone) && crashes.list().length == 0);
    }
}

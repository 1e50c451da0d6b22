/*
 * Checks whether the network is reachable by running the system ping command against up to four
 * public hosts on a background thread, and reports the result through a NodeMessenger. The hosts
 * are tried in a fixed order until one answers. Pinger.ping runs one ping process and passes its
 * packet-loss summary line to parsePacketLoss.
 */
package com.albetor.sdk.auxiliary.fdn;

import com.albetor.sdk.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * NetworkPinger
 * <p/>
 * 使用Ping检查网络可用性的工具类。
 */
public final class NetworkPinger {

    private final static String sinaHost = "www.sina.com.cn";
    private final static String baiduHost = "www.baidu.com";
    private final static String neteaseHost = "www.163.com";
    private final static String sohuHost = "www.sohu.com";

    /**
     * Returns at once, and notifyNormal or notifyError is called later on the new thread, not on
     * the caller's thread.
     */
    public static void checkNetworkInBackground(final NodeMessenger messenger) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stops at the first host that answers, so notifyError comes only after all four
                // pings fail, which can take up to about 20 seconds.
                if (Pinger.ping(baiduHost)) {
                    messenger.notifyNormal();
                } else if (Pinger.ping(sinaHost)) {
                    messenger.notifyNormal();
                } else if (Pinger.ping(neteaseHost)) {
                    messenger.notifyNormal();
                } else if (Pinger.ping(sohuHost)) {
                    messenger.notifyNormal();
                } else {
                    messenger.notifyError();
                }
            }
        }).start();

    }

    public static final class Pinger {
        private static final String logTag = Logger.makeTag("Ping");

        private Pinger() {
        }

        /**
         * For example, "3 packets transmitted, 1 received, 66% packet loss" gives 66 and true. A
         * process that fails to start, a missing summary line or an unparsable percentage gives
         * false.
         */
        public static boolean ping(final String host) {
            Logger.debug(logTag, "ping: " + host);
            Boolean result = false;
            Process p = null;
            BufferedReader buf = null;

            try {
                // -c 3 sends three echo requests and -w 5 ends the run after at most five seconds.
                String[] ping = {"ping", "-c", "3", "-w", "5", host};
                p = Runtime.getRuntime().exec(ping);
                buf = new BufferedReader(new InputStreamReader(p.getInputStream()));

                String line = null;
                int packetLoss = 100;
                while ((line = buf.readLine()) != null) {
                    if (line.contains("packet loss")) {
                        packetLoss = parsePacketLoss(line);
                        break;
                    }
                }

                // Only 100% loss counts as failure. Output with no packet-loss line, such as an
                // error alone, leaves packetLoss at 100, while an exception before this line leaves
                // result false.
                result = packetLoss != 100;
                try {
                    p.waitFor();
                } catch (InterruptedException ignored) {
                    Logger.debug(logTag, "process interrupted");
                }

            } catch (Exception e) {
            } finally {
                // Runs on every path, exceptions included, so no ping process or pipe outlives the
                // call.
                if (p != null) {
                    p.destroy();
                }
                try {
                    if (buf != null) {
                        buf.close();
                    }
                } catch (IOException ignored) {
                }
            }

            Logger.debug(logTag, "ping" + host + "isSuccess: " + result);
            return result;
        }

        /**
         * Takes the text before '%' in the comma-separated field that contains "packet loss", so "
         * 100% packet loss" gives 100. That value replaces the 100 set for lines that mention
         * errors.
         */
        private static int parsePacketLoss(String data) {
            int packetLoss = 0;

            Logger.debug(logTag, "packetLoss line:" + data);

            if (data.contains("errors")) {
                packetLoss = 100;
            }

            String[] fields = data.split(",");
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].contains("packet loss")) {
                    String loss = fields[i].split("%")[0];
                    // A decimal such as " 33.3" makes this throw NumberFormatException, which ping
                    // catches and turns into false.
                    packetLoss = Integer.valueOf(loss.trim());
                    break;
                }
            }
            Logger.debug(logTag, "packetLoss: " + packetLoss);
            return packetLoss;
        }
    }

}

/*
 * Stand-in for the https side of the recognition server: an https proxy on this machine (the JVM's
 * https.proxyHost/https.proxyPort point at it) that answers CONNECT, ends TLS with a self-signed
 * certificate for *.intsig.net made at start-up, and hands the plain requests on to the stand-in
 * server; the JVM's default SSL context trusts that certificate. main runs a program with both:
 *   java -cp <classpath> standin.HttpsTunnel com.bradetra.anjia.fragment.VehicleRecognizeRestApiDemo
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Arrays;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class HttpsTunnel {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String HOST = "*.intsig.net";

    /** Runs the main class args[0] (given the other args) with the stand-in server and this proxy. */
    public static void main(String[] args) throws Exception {
        start(StandInServer.start(0).getPort());
        Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        System.exit(0);
    }

    static void start(final int httpPort) throws IOException {
        try {
            KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            Certificate cert = selfSigned(pair);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            keys.setKeyEntry("standin", pair.getPrivate(), PASSWORD, new Certificate[] {cert});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            final SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("standin", cert);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext trusting = SSLContext.getInstance("TLS");
            trusting.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(trusting);
            final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(listener.getLocalPort()));
            daemon(() -> {
                while (true) {
                    Socket client = listener.accept();
                    daemon(() -> tunnel(client, tls, httpPort));
                }
            });
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void tunnel(Socket client, SSLContext tls, int httpPort) throws IOException {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                client.close();
                return;
            }
            head.write(b);
        }
        if (!head.toString("ISO-8859-1").startsWith("CONNECT ")) {
            client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            client.close();
            return;
        }
        client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), true);
        secure.setUseClientMode(false);
        Socket server = new Socket(InetAddress.getLoopbackAddress(), httpPort);
        daemon(() -> pipe(secure.getInputStream(), server.getOutputStream(), server));
        pipe(server.getInputStream(), secure.getOutputStream(), secure);
    }

    private static void pipe(InputStream in, OutputStream out, Socket closeAtEnd) throws IOException {
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } finally {
            closeAtEnd.close();
        }
    }

    interface Job {
        void run() throws IOException;
    }

    private static void daemon(final Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // the connection ended
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** A self-signed X.509 v3 certificate for HOST, DER-encoded by hand. */
    private static Certificate selfSigned(KeyPair pair) throws GeneralSecurityException {
        byte[] algorithm = der(0x30, der(0x06, 0x2A, 0x86, 0x48, 0x86, 0xF7, 0x0D, 0x01, 0x01, 0x0B), der(0x05, new byte[0]));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, 0x55, 0x04, 0x03), der(0x0C, HOST.getBytes(StandardCharsets.UTF_8)))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - 86400000L)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(new Date(now + 365 * 86400000L)).getBytes(StandardCharsets.US_ASCII)));
        byte[] altName = der(0x30, der(0x06, 0x55, 0x1D, 0x11),
                der(0x04, der(0x30, der(0x82, HOST.getBytes(StandardCharsets.US_ASCII)))));
        byte[] tbs = der(0x30, der(0xA0, der(0x02, 2)), der(0x02, BigInteger.valueOf(now).toByteArray()), algorithm,
                name, validity, name, pair.getPublic().getEncoded(), der(0xA3, der(0x30, altName)));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der(0x30, tbs, algorithm, der(0x03, bits))));
    }

    private static byte[] der(int tag, int... content) {
        byte[] bytes = new byte[content.length];
        for (int i = 0; i < content.length; i++) {
            bytes[i] = (byte) content[i];
        }
        return der(tag, bytes);
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n < 128) {
            out.write(n);
        } else {
            byte[] len = BigInteger.valueOf(n).toByteArray();
            int skip = len[0] == 0 ? 1 : 0;
            out.write(0x80 + len.length - skip);
            out.write(len, skip, len.length - skip);
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}

/*
 * Stand-in for the native library "nb" (libnb.so) of the AST SDK, the JNI side of
 * com.selrira.midapp.ast.sdk.comm.InterfaceNative: nb.c hands every native method on to the static
 * method of the same name here. Contract and return codes: gaps/001-jobs.md. It decodes nothing.
 * Settings (system properties): nb.server = host:port of the SSMS server (one HTTP POST a message,
 * the reply body is the answer), nb.log = file the log fragments go to (else stderr),
 * nb.devLevel = the development level of nb_15 (0 when unset).
 */
package stubs.nb;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class Nb {
    static final int OK = 0, BAD_PARAMETER = 1, CLOSED = 2, CONNECT_FAILED = 106, TIMEOUT = 128, ABORTED = 142,
            SSL_HANDSHAKE = 151, SSL_OTHER = 158, AST_CHANNEL = 6;

    /** One thread's channel: types 0..5 talk to the SSMS server, type 6 is an AstChannel (HTTPS). */
    private static final class Channel {
        final int type;
        final SSLSocketFactory ssl;
        volatile HttpURLConnection running;
        volatile boolean cancelled;
        int status, error;
        byte[] body;
        String[] header = new String[0];

        Channel(int type, SSLSocketFactory ssl) {
            this.type = type;
            this.ssl = ssl;
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection con = running;
            if (con != null) con.disconnect();
        }
    }

    private static final Map<Long, Channel> channels = new ConcurrentHashMap<>();
    private static final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    private static volatile boolean cookiesEnabled = true;
    private static volatile int lastError;
    private static volatile byte[] sdkConfig;
    private static volatile String filesDir;
    private static volatile Object context, launchIntent;
    private static PrintStream log;

    private Nb() {
    }

    /** The (masked) sdk config: kept as given. */
    public static int nb_1(byte[] config) {
        if (config == null) return BAD_PARAMETER;
        sdkConfig = config.clone();
        return OK;
    }

    public static int nb_2(byte[] path, Object ctx, Object intent) {
        if (path == null) return BAD_PARAMETER;
        filesDir = text(path);
        context = ctx;
        launchIntent = intent;
        return OK;
    }

    public static int nb_11(long tid, int type, byte[] pem) {
        SSLSocketFactory ssl = null;
        if (type == AST_CHANNEL) {
            try {
                KeyStore trusted = KeyStore.getInstance("PKCS12");
                trusted.load(null, null);
                int i = 0;
                for (Certificate c : certificates(pem)) trusted.setCertificateEntry("c" + i++, c);
                if (i == 0) return BAD_PARAMETER;
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trusted);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, tmf.getTrustManagers(), null);
                ssl = tls.getSocketFactory();
            } catch (GeneralSecurityException | IOException | RuntimeException e) {
                return BAD_PARAMETER;
            }
        } else if (type < 0 || type > AST_CHANNEL) {
            return BAD_PARAMETER;
        }
        Channel old = channels.put(tid, new Channel(type, ssl));
        if (old != null) old.cancel();
        return OK;
    }

    /** One HTTPS request on an AstChannel; on a server channel a reconnect: can the server be reached? */
    public static int nb_3a(long tid, byte[] url, byte[] body, int timeout, boolean isPost, String[] headers) {
        Channel c = channels.get(tid);
        if (c == null) return CLOSED;
        if (c.type != AST_CHANNEL) return reconnect(c, timeout);
        int code = exchange(c, text(url), isPost ? "POST" : "GET", isPost ? body : null, timeout, headers);
        return code == OK && c.status != 200 ? 1000 + c.status : code;
    }

    /** One message to the SSMS server; its reply is read with nb_4. */
    public static int nb_3(long tid, byte[] msg, boolean appSdk, boolean trusted, int retries) {
        Channel c = channels.get(tid);
        if (c == null || c.type == AST_CHANNEL) return CLOSED;
        String server = System.getProperty("nb.server");
        if (server == null || msg == null) return CONNECT_FAILED;
        String[] headers = {"Content-Type: application/octet-stream"};
        int code, attempts = Math.max(retries, 0) + 1;
        do {
            code = exchange(c, "http://" + server + "/", "POST", msg, 0, headers);
        } while (code == CONNECT_FAILED && --attempts > 0);
        return code == OK && c.status != 200 ? 1000 + c.status : code;
    }

    public static byte[] nb_4(long tid) {
        Channel c = channels.get(tid);
        byte[] body = c == null ? null : c.body;
        if (body == null) {
            lastError = c == null || c.error == OK ? CLOSED : c.error;
            return null;
        }
        c.body = null;
        return body;
    }

    /** The client risks: bit 0 a su binary, bit 1 a debugger agent, bit 2 no launch intent. */
    public static byte[] nb_5() {
        int risks = 0;
        if (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()) risks |= 1;
        if (ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("jdwp")) risks |= 2;
        if (launchIntent == null) risks |= 4;
        return new byte[] {0, 0, 0, (byte) risks};
    }

    public static void nb_6a(long tid) {
        Channel c = channels.get(tid);
        if (c != null) c.cancel();
    }

    public static void nb_6b(long tid) {
        Channel c = channels.remove(tid);
        if (c != null) c.cancel();
    }

    public static int nb_7() {
        return lastError;
    }

    /** The client checksum: SHA-256 of this library's file. */
    public static byte[] nb_8() {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
                File lib = new File(dir, System.mapLibraryName("nb"));
                if (lib.isFile()) return sha.digest(Files.readAllBytes(lib.toPath()));
            }
            return sha.digest();
        } catch (GeneralSecurityException | IOException e) {
            lastError = BAD_PARAMETER;
            return null;
        }
    }

    /** 1 when the DER certificate chains to one in the PEM and names the host, else 0. */
    public static int nb_9(byte[] host, byte[] certDer, byte[] trustedPem) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certDer));
            Set<TrustAnchor> anchors = new HashSet<>();
            for (Certificate c : certificates(trustedPem)) anchors.add(new TrustAnchor((X509Certificate) c, null));
            PKIXParameters params = new PKIXParameters(anchors);
            params.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(List.of(cert)), params);
            return names(cert, text(host)) ? 1 : 0;
        } catch (GeneralSecurityException | RuntimeException e) {
            return 0;
        }
    }

    public static String[] nb_12(long tid) {
        Channel c = channels.get(tid);
        return c == null ? new String[0] : c.header;
    }

    public static void nb_13(boolean enable) {
        cookiesEnabled = enable;
        cookies.getCookieStore().removeAll();
    }

    public static void nb_14() {
        cookies.getCookieStore().removeAll();
    }

    public static int nb_15() {
        return Integer.getInteger("nb.devLevel", 0);
    }

    public static void nb_16(byte[] fragment) {
        synchronized (Nb.class) {
            if (log == null) {
                String file = System.getProperty("nb.log");
                try {
                    log = file == null ? System.err : new PrintStream(new FileOutputStream(file, true), true);
                } catch (IOException e) {
                    log = System.err;
                }
            }
            log.print(fragment == null ? "null" : text(fragment));
            log.flush();
        }
    }

    /** One request on the channel; a cookie store of its own for the server channels. */
    private static int exchange(Channel c, String url, String method, byte[] body, int timeout, String[] headers) {
        c.body = null;
        c.header = new String[0];
        c.status = 0;
        c.cancelled = false;
        try {
            URI uri = URI.create(url);
            HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection(Proxy.NO_PROXY);
            if (con instanceof HttpsURLConnection && c.ssl != null) ((HttpsURLConnection) con).setSSLSocketFactory(c.ssl);
            con.setInstanceFollowRedirects(false);
            con.setUseCaches(false);
            con.setConnectTimeout(Math.max(timeout, 0));
            con.setReadTimeout(Math.max(timeout, 0));
            con.setRequestMethod(method);
            for (String line : headers == null ? new String[0] : headers) {
                int colon = line.indexOf(':');
                if (colon > 0) con.addRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            boolean ownCookies = c.type != AST_CHANNEL && cookiesEnabled;
            if (ownCookies) {
                for (Map.Entry<String, List<String>> e : cookies.get(uri, Map.of()).entrySet())
                    for (String v : e.getValue()) con.addRequestProperty(e.getKey(), v);
            }
            c.running = con;
            if (c.cancelled) return c.error = ABORTED;
            if (body != null) {
                con.setDoOutput(true);
                con.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = con.getResponseCode();
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            byte[] data = new byte[0];
            if (in != null) {
                try (InputStream i = in) {
                    data = i.readAllBytes();
                }
            }
            List<String> lines = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet())
                if (e.getKey() != null) for (String v : e.getValue()) lines.add(e.getKey() + ": " + v);
            if (ownCookies) cookies.put(uri, con.getHeaderFields());
            c.header = lines.toArray(new String[0]);
            c.status = status;
            c.body = data;
            return c.error = OK;
        } catch (IOException | IllegalArgumentException e) {
            return c.error = c.cancelled ? ABORTED : codeOf(e);
        } finally {
            c.running = null;
        }
    }

    private static int reconnect(Channel c, int timeout) {
        String server = System.getProperty("nb.server", "");
        int colon = server.lastIndexOf(':');
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))),
                    Math.max(timeout, 0));
            c.body = new byte[0];
            return c.error = OK;
        } catch (IOException | RuntimeException e) {
            return c.error = CONNECT_FAILED;
        }
    }

    private static int codeOf(Exception e) {
        if (e instanceof SocketTimeoutException) return TIMEOUT;
        if (e instanceof SSLHandshakeException) return SSL_HANDSHAKE;
        if (e instanceof SSLException) return SSL_OTHER;
        if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IllegalArgumentException) {
            return CONNECT_FAILED;
        }
        return CLOSED;
    }

    private static Collection<? extends Certificate> certificates(byte[] pem) throws GeneralSecurityException {
        return CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(pem));
    }

    private static boolean names(X509Certificate cert, String host) throws GeneralSecurityException {
        Collection<List<?>> alt = cert.getSubjectAlternativeNames();
        List<String> names = new ArrayList<>();
        if (alt != null) {
            for (List<?> san : alt) if ((Integer) san.get(0) == 2 || (Integer) san.get(0) == 7) names.add((String) san.get(1));
        } else {
            try {
                for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
                    if (rdn.getType().equalsIgnoreCase("CN")) names.add(rdn.getValue().toString());
            } catch (javax.naming.InvalidNameException e) {
                return false;
            }
        }
        for (String name : names) {
            int dot = host.indexOf('.');
            if (name.equalsIgnoreCase(host)
                    || name.startsWith("*.") && dot > 0 && host.substring(dot).equalsIgnoreCase(name.substring(1))) {
                return true;
            }
        }
        return false;
    }

    /** The bytes up to the first NUL, in the platform charset (as CommonUtils.toNullTerminatedBytes writes). */
    private static String text(byte[] bytes) {
        int n = 0;
        while (n < bytes.length && bytes[n] != 0) n++;
        return new String(bytes, 0, n, Charset.defaultCharset());
    }
}

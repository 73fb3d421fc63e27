/*
 * Stand-in for the app's servers: the REST API ("…/mint/v1/") under its placeholder host names,
 * the S3-style JSON files and the media hosts (MintApi holds the endpoints, Assets the files).
 * One HTTPS server on 127.0.0.1:443. The host names reach it through the hosts file beside this
 * folder (stubs/server/hosts, given to the test JVM as -Djdk.net.hosts.file); its certificate
 * names every host of that file and is made trusted for the whole JVM here (default SSLContext,
 * HttpsURLConnection's default factory and a trust store for OkHttp), so no app code changes.
 *
 * start() runs once per JVM, whichever class loader calls it first (each Robolectric sandbox loads
 * this class anew): the running server is found again through a platform MBean, and the
 * accessors below talk to it through that MBean with plain strings. Before binding port 443 it
 * takes an exclusive lock on /tmp/invitekaro-stubserver.lock and holds it for the JVM's life, so
 * test runs of several work trees on one machine queue instead of failing.
 */
package stubs.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    private static final String NAME = "invitekaro:type=StubServer";
    private static final String LOCK_FILE = "/tmp/invitekaro-stubserver.lock";
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());

    private StubServer() {
    }

    /** The commands the accessors send to the running server. */
    public interface ControlMBean {
        String call(String command, String key, String value) throws Exception;
    }

    /** Starts the server unless this JVM already runs it. Safe to call from every test. */
    public static void start() {
        synchronized ("invitekaro.stubserver") {   // a string literal is one object JVM-wide
            retrofitOnMainThread();
            try {
                MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
                ObjectName name = new ObjectName(NAME);
                if (beans.isRegistered(name)) return;
                beans.registerMBean(new StandardMBean(launch(), ControlMBean.class), name);
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start: " + e, e);
            }
        }
    }

    /** A snapshot of the server's whole state (seed data plus everything posted), as JSON. */
    public static JSONObject state() {
        try {
            return new JSONObject(call("state", null, null));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Back to the seed data: drops users, favourites, purchases, invoices, subscriptions, reminders, uploads. */
    public static void reset() {
        call("reset", null, null);
    }

    /** Replaces one top-level entry of the state, e.g. put("plans", "[]"). */
    public static void put(String key, String json) {
        call("put", key, json);
    }

    /** How many requests the server has answered since it started. */
    public static int requestCount() {
        return Integer.parseInt(call("count", null, null));
    }

    private static String call(String command, String key, String value) {
        start();
        try {
            return (String) ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(NAME), "call",
                    new Object[]{command, key, value}, new String[]{String.class.getName(), String.class.getName(), String.class.getName()});
        } catch (Exception e) {
            throw new IllegalStateException("stub server call " + command + " failed: " + e, e);
        }
    }

    private static ControlMBean launch() throws Exception {
        File dir = new File(System.getProperty("stubserver.dir", "stubs/server")).getAbsoluteFile();
        File hosts = new File(dir, "hosts");
        if (!hosts.getAbsolutePath().equals(new File(System.getProperty("jdk.net.hosts.file", "")).getAbsolutePath())) {
            throw new IllegalStateException("run with -Djdk.net.hosts.file=" + hosts + " so the app's hosts reach this server");
        }

        RandomAccessFile lockFile = new RandomAccessFile(LOCK_FILE, "rw");
        FileLock lock = lockFile.getChannel().tryLock();
        if (lock == null) {
            System.err.println("StubServer: port 443 is held by another test run; waiting for " + LOCK_FILE);
            lock = lockFile.getChannel().lock();
        }

        HeldCertificate.Builder certificate = new HeldCertificate.Builder().commonName("invitekaro stub server")
                .duration(2, java.util.concurrent.TimeUnit.DAYS);
        for (String line : Files.readAllLines(hosts.toPath(), StandardCharsets.UTF_8)) {
            String[] names = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < names.length; i++) certificate.addSubjectAlternativeName(names[i]);
        }
        HeldCertificate held = certificate.build();
        trust(held);

        MockWebServer server = new MockWebServer();
        MOCK_LOG.setLevel(Level.WARNING);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false);
        MintApi api = new MintApi(dir, server);
        server.setDispatcher(api);
        server.start(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443);

        final Object[] keep = {lockFile, lock, server};   // held for the JVM's life
        return (command, key, value) -> {
            switch (command) {
                case "state": return api.state();
                case "reset": api.reset(); return "";
                case "put": api.put(key, value); return "";
                case "count": return String.valueOf(((MockWebServer) keep[2]).getRequestCount());
                default: throw new IllegalArgumentException(command);
            }
        };
    }

    /**
     * On a device Retrofit hands enqueued calls' results to the main thread (its Android platform,
     * chosen when java.vm.name is "Dalvik"); this host is a JVM, so each Robolectric sandbox's
     * Retrofit is made to choose that platform while it first loads. OkHttp's platform, which looks
     * at the same property, is loaded before, as the JVM one.
     */
    private static void retrofitOnMainThread() {
        ClassLoader loader = StubServer.class.getClassLoader();
        String vm = System.getProperty("java.vm.name");
        try {
            Class.forName("okhttp3.internal.platform.Platform", true, loader);
            System.setProperty("java.vm.name", "Dalvik");
            Class.forName("retrofit2.Platform", true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Makes the JVM's HTTPS clients (HttpsURLConnection, OkHttp's default client) trust the server's certificate. */
    private static void trust(HeldCertificate held) throws Exception {
        HandshakeCertificates client = new HandshakeCertificates.Builder().addTrustedCertificate(held.certificate()).build();
        SSLContext.setDefault(client.sslContext());
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("stubserver", held.certificate());
        File file = new File("target/stubserver-truststore.p12").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "stubserver".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stubserver");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}

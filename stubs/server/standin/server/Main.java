/*
 * Starts the stand-ins for the servers the app talks to, which cannot be reached here, on 127.0.0.1: the HTTP API
 * with its api table (Api), the mobile HTML pages (Pages), the Qiniu upload host and file host (Uploads), one HTTP
 * port for these, and the chat websocket over TLS (ChatHub) on a second port, all sharing one Store.
 *   main: java standin.server.Main [httpPort [chatPort]] starts them (free ports when 0 or not given), prints
 *         where they listen and the settings that point the app at them, and keeps running.
 *   start(): for tests and the app's start command in the same JVM: starts them once on free ports, sets the
 *         ph.api.url, ph.mobile.url, ph.chat.url and ph.upload.url system properties that cn.cyvetia.config.ApiUrls
 *         and UploadApi read, and makes the chat certificate (made for this run with the JDK's keytool) trusted
 *         through the javax.net.ssl.trustStore properties, which the default TLS trust of the app's chat client uses.
 */
package standin.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Main {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static Main running;

    /**
     * The data behind all stand-ins. Tests may read it (e.g. the "smscodes" rows); only test code may mark a
     * recharge order paid (its "orders" row's "paid" set to 1), which adds its amount to the user's balance.
     */
    public final Store store = new Store();
    public final String apiUrl, mobileUrl, chatUrl, uploadUrl;
    /** PKCS12 trust store holding the JDK's CA certificates and the chat certificate. */
    public final String trustStore;
    private final ChatHub chat;

    private Main(int httpPort, int chatPort, boolean trustHere) throws Exception {
        // One certificate and trust store for each JVM: a test's sandbox loads this class anew, and TLS keeps the trust it read first.
        String made = System.getProperty("standin.keys");
        File dir = made != null ? new File(made).getParentFile() : Files.createTempDirectory("standin").toFile();
        File keys = new File(dir, "chat.p12");
        File trustFile = new File(dir, "trust.p12");
        if (made == null) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "chat", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-keystore", keys.getPath(),
                    "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool could not make the chat certificate");
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
            if (cacerts.isFile()) {
                KeyStore ca = load(KeyStore.getDefaultType(), cacerts, null);
                for (String alias : Collections.list(ca.aliases())) {
                    trust.setCertificateEntry(alias, ca.getCertificate(alias));
                }
            }
            trust.setCertificateEntry("standin-chat", load("PKCS12", keys, PASSWORD).getCertificate("chat"));
            try (OutputStream out = new FileOutputStream(trustFile)) {
                trust.store(out, PASSWORD);
            }
            System.setProperty("standin.keys", keys.getPath());
        }
        KeyStore ks = load("PKCS12", keys, PASSWORD);
        trustStore = trustFile.getPath();
        if (trustHere) {
            // Set before any TLS context of this JVM takes its default trust (some providers keep the first one).
            System.setProperty("javax.net.ssl.trustStore", trustStore);
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        Uploads uploads = new Uploads(store);
        Api api = new Api(store, uploads);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", api);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        uploads.baseUrl = base;
        if (chatPort == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                chatPort = free.getLocalPort();
            }
        }
        chat = new ChatHub(store, chatPort, tls);
        api.hub = chat;
        chat.start();
        apiUrl = base;
        mobileUrl = base + "/m";
        uploadUrl = base + "/upload";
        chatUrl = "wss://127.0.0.1:" + chatPort;
    }

    private static KeyStore load(String type, File file, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password);
        }
        return ks;
    }

    /** Starts the stand-ins once for this class loader (each Robolectric sandbox has its own), on free ports, and points the app at them. */
    public static synchronized Main start() throws Exception {
        if (running == null) {
            running = new Main(0, 0, true);
        }
        // Set on each call: another sandbox's stand-ins may have been pointed at since.
        System.setProperty("ph.api.url", running.apiUrl);
        System.setProperty("ph.mobile.url", running.mobileUrl);
        System.setProperty("ph.chat.url", running.chatUrl);
        System.setProperty("ph.upload.url", running.uploadUrl);
        return running;
    }

    /** Ends the user's sessions, as when they expire on a server; the chat server tells the user's open socket. */
    public void endSessions(String user) {
        chat.endSessions(user);
    }

    public static void main(String[] args) throws Exception {
        Main m = new Main(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0, false);
        System.out.println("Stand-in servers listening:");
        System.out.println("  api     " + m.apiUrl + "  (api table: " + m.apiUrl + "/apiinfos)");
        System.out.println("  pages   " + m.mobileUrl);
        System.out.println("  upload  " + m.uploadUrl + "  (files under " + m.apiUrl + "/files/)");
        System.out.println("  chat    " + m.chatUrl + "  (TLS)");
        System.out.println("Point the app at them with: -Dph.api.url=" + m.apiUrl + " -Dph.mobile.url=" + m.mobileUrl
                + " -Dph.chat.url=" + m.chatUrl + " -Dph.upload.url=" + m.uploadUrl
                + " -Djavax.net.ssl.trustStore=" + m.trustStore + " -Djavax.net.ssl.trustStorePassword=standin"
                + " -Djavax.net.ssl.trustStoreType=PKCS12");
        Thread.currentThread().join();
    }
}

/*
 * Stand-in for the vendor app store that the installer talks to (res/xml/config.xml points at it on
 * this machine). It serves a catalogue folder of signed APKs named <package>_<versionCode>.apk, made
 * by stubs/make-catalogue.sh: the update check, the download info, the APK files (with Range) and
 * the China Telecom server lookup, over HTTP on PORT and HTTPS on TLS_PORT. Every answer is worked
 * out from the catalogue; each file's signer is read when the store starts, as on upload.
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreServer {
    public static final int PORT = 18080;
    public static final int TLS_PORT = 18443;
    private static final char[] PASSWORD = "storepass".toCharArray();

    /** Each request's URL, followed by its Range header when it has one. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** While set, each APK response stops half way until this latch is counted down. */
    public volatile CountDownLatch hold;
    /** The server that the China Telecom lookup names; while null, its reply names none. */
    public volatile String ctcServer = "localhost:" + TLS_PORT;

    private final File catalogue;
    private final Map<String, File> files = new HashMap<>();
    private final Map<String, Integer> versions = new HashMap<>();
    private final Map<String, String> signatures = new HashMap<>();
    private final HttpServer http;
    private final HttpsServer https;

    public StoreServer(File catalogue, File tlsKeyStore) throws Exception {
        this.catalogue = catalogue;
        for (File f : catalogue.listFiles()) {
            Matcher m = Pattern.compile("(.+)_(\\d+)\\.apk").matcher(f.getName());
            if (m.matches()) {
                files.put(m.group(1), f);
                versions.put(m.group(1), Integer.valueOf(m.group(2)));
                signatures.put(m.group(1), signatureOf(f));
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, PORT), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, TLS_PORT), 0);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(tlsKeyStore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
        }
    }

    public StoreServer start() {
        http.start();
        https.start();
        return this;
    }

    public void stop() {
        CountDownLatch h = hold;
        if (h != null) {
            h.countDown();
        }
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        String base = (ex instanceof HttpsExchange ? "https" : "http") + "://localhost:"
                + ex.getLocalAddress().getPort();
        requests.add(base + ex.getRequestURI() + (range != null ? " " + range : ""));
        String appId = param(ex.getRequestURI().getRawQuery(), "appId");
        try {
            if (path.equals("/stub/stubUpdateCheck.as")) {
                reply(ex, updateCheck(appId));
            } else if (path.equals("/stub/stubDownload.as")) {
                reply(ex, downloadInfo(appId, base));
            } else if (path.equals("/stub/ctcServer.as")) {
                reply(ex, "<result>" + (ctcServer != null ? "<serverURL>" + ctcServer + "</serverURL>" : "") + "</result>");
            } else if (path.startsWith("/apk/") && new File(catalogue, path.substring(5)).isFile()) {
                sendFile(ex, new File(catalogue, path.substring(5)), range);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    /** appId=pkg@version:pkg@version; resultCode 0 when the store has nothing newer. */
    private String updateCheck(String appIds) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
        for (String app : appIds.split(":")) {
            String[] idVersion = app.split("@");
            Integer version = versions.get(idVersion[0]);
            boolean newer = version != null && version > Integer.parseInt(idVersion[1]);
            sb.append("<appInfo><appId>").append(idVersion[0]).append("</appId>")
                    .append("<resultCode>").append(newer ? 2 : 0).append("</resultCode>")
                    .append("<resultMsg>").append(newer ? "update" : version == null ? "no app" : "latest")
                    .append("</resultMsg>");
            if (version != null) {
                sb.append("<versionCode>").append(version).append("</versionCode>");
            }
            sb.append("</appInfo>");
        }
        return sb.append("</result>").toString();
    }

    /** appId=pkg@pkg; contentSize ends each entry that the store has. */
    private String downloadInfo(String appIds, String base) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
        for (String id : appIds.split("@")) {
            File f = files.get(id);
            sb.append("<appInfo><appId>").append(id).append("</appId>")
                    .append("<resultCode>").append(f != null ? 1 : 0).append("</resultCode>");
            if (f != null) {
                sb.append("<downloadURI>").append(base).append("/apk/").append(f.getName()).append("</downloadURI>")
                        .append("<signature>").append(signatures.get(id)).append("</signature>")
                        .append("<contentSize>").append(f.length()).append("</contentSize>");
            }
            sb.append("</appInfo>");
        }
        return sb.append("</result>").toString();
    }

    private void sendFile(HttpExchange ex, File f, String range) throws IOException {
        byte[] data = Files.readAllBytes(f.toPath());
        int from = 0;
        if (range != null) {
            // Only the start of the Range header is read. For bytes=100-199 this sends from byte
            // 100 to the end of the file and says so in Content-Range, whereas a server following
            // the HTTP Range standard would send just bytes 100 to 199.
            from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            ex.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        ex.sendResponseHeaders(range != null ? 206 : 200, data.length - from);
        OutputStream out = ex.getResponseBody();
        int half = from + (data.length - from) / 2;
        out.write(data, from, half - from);
        out.flush();
        CountDownLatch h = hold;
        if (h != null) {
            try {
                h.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        out.write(data, half, data.length - half);
    }

    private static void reply(HttpExchange ex, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    /** The signer's certificate signature as signed decimals run together, as the installer reads it. */
    private static String signatureOf(File apk) throws IOException {
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry e : Collections.list(jar.entries())) {
                if (e.getName().startsWith("META-INF/")) {
                    continue;
                }
                jar.getInputStream(e).readAllBytes();
                StringBuilder sb = new StringBuilder();
                for (byte b : ((X509Certificate) e.getCertificates()[0]).getSignature()) {
                    sb.append(b);
                }
                return sb.toString();
            }
        }
        return "";
    }
}

/*
 * Stand-in for the two servers the app calls, which cannot be had here: the analysis server
 * (https://sandbox.example: login, hash query, upload, result pages, XML reports) and the
 * safe-browsing lookup (https://sb-ssl.google.com/safebrowsing/api/lookup). The analysis server
 * runs apps on other machines and is not rebuilt: this one answers in the forms the app's parsers
 * read, holds the seeded reports of stubs/data/reports (keyed by their md5) and makes a plain
 * report for each uploaded APK. Both names reach it through the hosts file stubs/hosts; it serves
 * HTTPS on 127.0.0.1 with a self-signed certificate made at start for both names.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** The error answers the app handles. */
    public enum Mode { NORMAL, REFUSE_LOGIN, REFUSE_SUBMIT, MAINTENANCE, EXCESSIVE_USAGE, INTERNAL_ERROR }

    static final String ERROR_LOGIN = "The user name/ password, you specified cannot be verified.";
    static final String ERROR_SUBMIT = "You did submit an user and password but this combination does not";
    static final String ERROR_MAINTENANCE = "We are down for maintenance.";
    static final String ERROR_NO_EXECUTABLE_FILE = "Error - No Executable File";
    static final String ERROR_INTERNAL = "Internal Anubis Error";
    static final String ERROR_EXCESSIVE_USAGE = "Excessive Usage Detected";
    private static final Pattern MD5_ATTRIBUTE = Pattern.compile("<analysis[^>]*\\smd5=\"([0-9a-f]{32})\"");

    public volatile Mode mode = Mode.NORMAL;
    /** The rating score given to the report of an uploaded APK. */
    public volatile double uploadScore = 2.0;
    /** Keeps the next uploaded task pending at its first poll. */
    public volatile boolean pendingOnce = false;
    /** The actions and lookups received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** Finished reports (XML, or the no-executable error) by task id "1" + md5. */
    private final Map<String, String> reports = new ConcurrentHashMap<String, String>();
    private final Map<String, Boolean> pending = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, String> listedUrls = new HashMap<String, String>();
    private HttpsServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws Exception {
        Path stubs = Path.of(args.length > 0 ? args[0] : "stubs");
        StandInServer server = new StandInServer(stubs.resolve("data"));
        server.start(443);
        System.out.println("stand-in serving sandbox.example and sb-ssl.google.com on 127.0.0.1:443");
    }

    public StandInServer(Path dataDir) throws IOException {
        try (var files = Files.list(dataDir.resolve("reports"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String xml = Files.readString(file);
                Matcher m = MD5_ATTRIBUTE.matcher(xml);
                if (m.find()) {
                    reports.put("1" + m.group(1), xml);
                }
            }
        }
        for (String line : Files.readAllLines(dataDir.resolve("safebrowsing.txt"))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !line.startsWith("#")) {
                listedUrls.put(parts[0], parts[1]);
            }
        }
    }

    public void start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(makeSslContext()));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** A self-signed certificate for both host names, made with the JDK's keytool. */
    private static SSLContext makeSslContext() throws Exception {
        File dir = Files.createTempDirectory("standin").toFile();
        File keyStoreFile = new File(dir, "standin.p12");
        char[] password = "standin".toCharArray();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=sandbox.example",
                "-ext", "SAN=dns:sandbox.example,dns:sb-ssl.google.com", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(keyStoreFile.toPath())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        keyStoreFile.delete();
        dir.delete();
        return sslContext;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestURI().getPath().equals("/safebrowsing/api/lookup")) {
                received.add("lookup");
                lookup(exchange, query, new String(body, StandardCharsets.UTF_8));
                return;
            }
            String action = query.getOrDefault("action", "");
            received.add(action);
            switch (action) {
            case "login":
                send(exchange, 200, page(mode == Mode.REFUSE_LOGIN ? ERROR_LOGIN : "Welcome."));
                break;
            case "hashquery":
                send(exchange, 200, hashQuery(parseForm(new String(body, StandardCharsets.UTF_8)).get("hashlist")));
                break;
            case "analyze":
                send(exchange, 200, analyze(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                break;
            case "result":
                send(exchange, 200, result(query.get("task_id"), query.containsKey("format")));
                break;
            default:
                send(exchange, 404, page("Unknown action"));
            }
        } finally {
            exchange.close();
        }
    }

    private String hashQuery(String hashList) {
        StringBuilder sb = new StringBuilder("<html><body><table>\n");
        for (String md5 : hashList == null ? new String[0] : hashList.split(" ")) {
            if (reports.containsKey("1" + md5)) {
                sb.append("<tr><td>").append(md5).append("</td><td>").append(md5).append("</td><td><a\n")
                        .append("href=\"?action=result&task_id=1").append(md5).append("\"\n")
                        .append(">report</a></td></tr>\n");
            }
        }
        return sb.append("</table></body></html>\n").toString();
    }

    private String analyze(String contentType, byte[] body) throws IOException {
        if (mode == Mode.REFUSE_SUBMIT) {
            return page(ERROR_SUBMIT);
        } else if (mode == Mode.MAINTENANCE) {
            return page(ERROR_MAINTENANCE);
        }
        Map<String, String> fileName = new HashMap<String, String>();
        byte[] file = multipartFile(contentType, body, "executable", fileName);
        if (file == null) {
            return page("No file uploaded");
        }
        String md5 = hex("MD5", file);
        String taskId = "1" + md5;
        String report = isApk(file) ? String.format(Locale.ROOT,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<analysis md5=\"%s\" sha1=\"%s\" name=\"%s\""
                + " file-size=\"%d\" api-level=\"8\">\n  <report_version><major>1</major><minor>2</minor></report_version>\n"
                + "  <rating score=\"%s\" model_version=\"2014-01-15\" nr_of_features=\"120\" in_trainingset=\"false\"/>\n"
                + "</analysis>\n", md5, hex("SHA-1", file), fileName.get("name"), file.length, uploadScore)
                : ERROR_NO_EXECUTABLE_FILE;
        if (pendingOnce) {
            pending.put(taskId, true);
            pendingOnce = false;
        }
        reports.put(taskId, report);
        return taskPage(taskId);
    }

    private String result(String taskId, boolean xml) {
        String report = taskId == null ? null : reports.get(taskId);
        if (report == null) {
            return page("Error - No such task");
        } else if (xml) {
            return mode == Mode.EXCESSIVE_USAGE ? page(ERROR_EXCESSIVE_USAGE)
                    : mode == Mode.INTERNAL_ERROR ? page(ERROR_INTERNAL) : report;
        } else if (pending.remove(taskId) != null) {
            return taskPage(taskId);
        }
        return page("Analysis finished. <a href=\"https://sandbox.example/?action=result&task_id=" + taskId
                + "\">View the report</a>");
    }

    private static String taskPage(String taskId) {
        return page("<table>\n<tr><td><b>Task ID: </b></td><td>" + taskId + "</td></tr>\n"
                + "<tr><td><b>Time Remaining: </b></td><td>2 minutes and 30 seconds (3 jobs in queue)</td></tr>\n</table>");
    }

    /** Lookup API v3: 400 on a wrong count, 401 without a key, 204 when nothing is listed. */
    private void lookup(HttpExchange exchange, Map<String, String> query, String body) throws IOException {
        String[] lines = body.split("\n");
        List<String> urls = new ArrayList<String>();
        // No cap is placed on the number of URLs here, unlike the real Safe Browsing Lookup API,
        // which takes at most 500 per request.
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].isEmpty()) {
                urls.add(lines[i]);
            }
        }
        // Any non-empty apikey is accepted here, whereas the real Lookup API answers 401 for a key
        // it does not recognise. Its other required parameters (client, appver and pver) are not
        // checked either.
        if (query.getOrDefault("apikey", "").isEmpty()) {
            send(exchange, 401, "");
        } else if (!lines[0].trim().equals(String.valueOf(urls.size()))) {
            send(exchange, 400, "");
        } else {
            StringBuilder answer = new StringBuilder();
            boolean listed = false;
            for (String url : urls) {
                String verdict = listedUrls.getOrDefault(url, "ok");
                listed |= !verdict.equals("ok");
                answer.append(answer.length() == 0 ? "" : "\n").append(verdict);
            }
            send(exchange, listed ? 200 : 204, listed ? answer.toString() : "");
        }
    }

    /** The part named partName of a multipart/form-data body; its file name goes to fileName. */
    private static byte[] multipartFile(String contentType, byte[] body, String partName,
            Map<String, String> fileName) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b == -1) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        for (String part : text.split(Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd == -1 || !part.substring(0, headerEnd).contains("name=\"" + partName + "\"")) {
                continue;
            }
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
            fileName.put("name", m.find() ? m.group(1) : partName);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    /** An APK here is a zip that holds classes.dex. */
    private static boolean isApk(byte[] file) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (entry.getName().equals("classes.dex")) {
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(data)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<String, String>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                values.put(key, eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String page(String content) {
        return "<html><body>\n" + content + "\n</body></html>\n";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Server stand-in: replaces the app's cloud service (pairing, OTP, organisations, device
 * deactivation, log upload) and its update site, which cannot be had here. Written from the
 * client's calls alone. Listens on loopback only; a test source root,
 * so tests start it in-process and the app's jar does not carry it.
 *
 * Command line: mvn -B -q test-compile exec:java -Dexec.classpathScope=test
 *     -Dexec.mainClass=stubserver.StubServer -Dexec.args="8765 1.0.0"
 * (port, default 8765; announced update version, default 1.0.0).
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running stand-in and its Java API for tests. HTTP:
 * <ul>
 * <li>{@code GET|HEAD|POST <any base>/ping}: heartbeat, {@code {"status":"ok"}};</li>
 * <li>{@code POST <any base>/<request_type>}: the client's JSON calls, see {@link PairingService};</li>
 * <li>{@code POST <any base>/upload_log}: multipart log upload, stored in {@link #uploadDir()};</li>
 * <li>{@code GET /update/manifest} and {@code GET /update/files/<name>}: see {@link UpdateSite};</li>
 * <li>{@code POST /admin/activation_codes {user, org_alias, data_center?}} -> {@code {code}},
 * {@code POST /admin/verify_otp {user, otp}} -> {@code {valid}},
 * {@code POST /admin/deactivate {device_id}} -> {@code {}}.</li>
 * </ul>
 */
public final class StubServer {

    private static final Logger logger = LoggerFactory.getLogger(StubServer.class);

    private static final String JSON = "application/json; charset=utf-8";

    private final HttpServer server;
    private final ExecutorService executor;
    private final PairingService service;
    private final UpdateSite updateSite;
    private final File uploadDir;

    private StubServer(int port, String announcedVersion) throws IOException, GeneralSecurityException {
        this.service = new PairingService(Directory.load());
        this.updateSite = new UpdateSite("http://127.0.0.1:" + port + "/update/files/", announcedVersion);
        this.uploadDir = Files.createTempDirectory("stubserver-uploads-").toFile();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> serve(exchange, this::handleService));
        server.createContext("/admin/", exchange -> serve(exchange, this::handleAdmin));
        server.createContext("/update/", exchange -> serve(exchange, this::handleUpdate));
    }

    /**
     * Starts the stand-in on 127.0.0.1.
     *
     * @param port             the port to listen on
     * @param announcedVersion the version the update manifest announces for every platform
     * @return the running stand-in
     * @throws IOException when the port cannot be bound or the data file or key cannot be read
     */
    public static StubServer start(int port, String announcedVersion) throws IOException {
        StubServer stub;
        try {
            stub = new StubServer(port, announcedVersion);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot set up the stand-in's keys", e);
        }
        stub.server.start();
        logger.info("Stand-in listening on 127.0.0.1:{}, announcing version {}", port, announcedVersion);
        return stub;
    }

    /**
     * Stops listening and ends the worker threads.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Issues a single-use pairing code for a user of an organisation.
     *
     * @param dataCenterName "US" (12 digits; also for null) or "EU" (13 digits starting with '2')
     * @throws IllegalArgumentException for an unknown user, organisation or data center, or a user
     *                                  outside the organisation
     */
    public String issueCode(String userId, String orgAlias, String dataCenterName) {
        return service.issueCode(userId, orgAlias, dataCenterName);
    }

    /**
     * Checks a passcode the user copied, as a service provider would.
     *
     * @return true when it matches a device paired for the user (which then moves past it)
     */
    public boolean verifyOtp(String userId, String otp) {
        return service.verifyOtp(userId, otp);
    }

    /**
     * Deactivates a device as an administrator would; its later calls get -21.
     *
     * @throws IllegalArgumentException for an unknown device
     */
    public void deactivateDevice(String deviceId) {
        service.deactivateDevice(deviceId);
    }

    /**
     * The folder the uploaded log zips are stored in.
     */
    public File uploadDir() {
        return uploadDir;
    }

    /**
     * Starts the stand-in and prints a pairing code for every user of every organisation, and one
     * EU code.
     *
     * @param args port (default 8765), announced update version (default 1.0.0)
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String version = args.length > 1 ? args[1] : "1.0.0";
        StubServer stub = start(port, version);
        System.out.println("Server stand-in on http://127.0.0.1:" + port + " (update manifest announces " + version + ")");
        System.out.println("Log uploads go to " + stub.uploadDir);
        System.out.println("Pairing codes (single use):");
        for (Directory.User user : stub.service.directory().users) {
            for (String org : user.organisations) {
                System.out.println(String.format("  %-13s  user=%s org=%s data_center=US", stub.issueCode(user.id, org, "US"), user.id, org));
            }
        }
        Directory.User first = stub.service.directory().users.get(0);
        String firstOrg = first.organisations.get(0);
        System.out.println(String.format("  %-13s  user=%s org=%s data_center=EU", stub.issueCode(first.id, firstOrg, "EU"), first.id, firstOrg));
    }

    /**
     * One HTTP route: answers from the exchange.
     */
    private interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static void serve(HttpExchange exchange, Route route) {
        try (exchange) {
            try {
                route.handle(exchange);
            } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException e) {
                JsonObject error = new JsonObject();
                error.addProperty("error", String.valueOf(e.getMessage()));
                send(exchange, 400, JSON, error.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            logger.error("Request to {} FAILED", exchange.getRequestURI(), e);
        }
    }

    /**
     * The client's calls under the server base URL: heartbeat, log upload, JSON calls.
     */
    private void handleService(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        if ("ping".equals(last)) {
            send(exchange, 200, JSON, "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, JSON, new byte[0]);
            return;
        }
        byte[] request = exchange.getRequestBody().readAllBytes();
        JsonObject answer;
        if ("upload_log".equals(last)) {
            answer = upload(exchange, request);
        } else {
            JsonObject envelope = JsonParser.parseString(new String(request, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!envelope.has("body") || !envelope.get("body").isJsonObject()) {
                throw new IllegalArgumentException("no body");
            }
            boolean viaProxy = exchange.getRequestHeaders().containsKey("Via") || exchange.getRequestHeaders().containsKey("X-Forwarded-For");
            answer = service.handle(envelope, last, viaProxy);
            if (answer == null) {
                send(exchange, 404, JSON, new byte[0]);
                return;
            }
        }
        JsonObject response = new JsonObject();
        response.add("body", answer);
        send(exchange, 200, JSON, response.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks a log upload's credentials and, when they pass, stores the zip under its sanitised
     * X-File-Name.
     */
    private JsonObject upload(HttpExchange exchange, byte[] request) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            throw new IllegalArgumentException("not multipart");
        }
        byte[] file = filePart(request, contentType.substring(at + "boundary=".length()).replace("\"", "").trim());
        String sheader = exchange.getRequestHeaders().getFirst("sheader");
        String mheader = exchange.getRequestHeaders().getFirst("mheader");
        String signature = exchange.getRequestHeaders().getFirst("signature");
        int status = service.checkUpload(sheader, mheader, signature == null || signature.isEmpty() ? null : signature, file);
        if (status == PairingService.OK) {
            String name = String.valueOf(exchange.getRequestHeaders().getFirst("X-File-Name")).replaceAll("[^A-Za-z0-9._-]", "_");
            if (name.startsWith(".")) {
                name = "_" + name;
            }
            Files.write(new File(uploadDir, name).toPath(), file);
            logger.info("Log upload stored as {}", name);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("response_status", status);
        return answer;
    }

    /**
     * The content of the multipart part named "file".
     */
    private static byte[] filePart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        int part = indexOf(body, delimiter, 0);
        while (part >= 0) {
            int headersEnd = indexOf(body, headerEnd, part);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII), part + delimiter.length);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, part, headersEnd - part, StandardCharsets.UTF_8);
            if (headers.contains("name=\"file\"")) {
                return Arrays.copyOfRange(body, headersEnd + headerEnd.length, next);
            }
            part = next + 2;
        }
        throw new IllegalArgumentException("no file part");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * The update manifest and the installers it names.
     */
    private void handleUpdate(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if ("/update/manifest".equals(path)) {
            send(exchange, 200, "text/plain; charset=utf-8", updateSite.manifest().getBytes(StandardCharsets.US_ASCII));
            return;
        }
        byte[] installer = path.startsWith("/update/files/") ? updateSite.installer(path.substring("/update/files/".length())) : null;
        if (installer == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "application/octet-stream", installer);
        }
    }

    /**
     * The admin calls: pairing codes, a service provider's passcode check, device deactivation.
     */
    private void handleAdmin(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, JSON, new byte[0]);
            return;
        }
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        switch (exchange.getRequestURI().getPath()) {
            case "/admin/activation_codes":
                answer.addProperty("code", issueCode(text(request, "user"), text(request, "org_alias"), request.has("data_center") ? text(request, "data_center") : null));
                break;
            case "/admin/verify_otp":
                answer.addProperty("valid", verifyOtp(text(request, "user"), text(request, "otp")));
                break;
            case "/admin/deactivate":
                deactivateDevice(text(request, "device_id"));
                break;
            default:
                send(exchange, 404, JSON, new byte[0]);
                return;
        }
        send(exchange, 200, JSON, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String text(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            throw new IllegalArgumentException(key + " missing");
        }
        return object.get(key).getAsString();
    }

    /**
     * Sends a response with Content-Length (none for HEAD).
     */
    private static void send(HttpExchange exchange, int status, String contentType, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }
}

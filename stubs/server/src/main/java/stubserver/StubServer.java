package stubserver;

import com.owlike.genson.Genson;
import com.owlike.genson.GensonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's HTTP backend (the server behind server.properties' address): a small working
 * replacement with its state in memory, serving the POST /api/* endpoints and GET /images/original/{iid}
 * the app calls. Its SMS/voice gateway and its push sender (GCM) are stand-ins that log what they would
 * send (see Gateway). Run alone: mvn -q -f stubs/server/pom.xml compile exec:java [-Dexec.args=PORT];
 * in process: StubServer.startOnce(port).
 */
public class StubServer {

    public static final int DEFAULT_PORT = 18765;

    private static StubServer running;

    private final Genson genson = new GensonBuilder().create();
    private final Gateway gateway = new Gateway();
    private final Backend backend = new Backend(gateway);
    private final HttpServer server;
    private final ExecutorService executor;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1:port, or returns the one this class loader already runs. */
    public static synchronized StubServer startOnce(int port) throws IOException {
        if (running == null) {
            running = new StubServer(port);
            System.out.println("[stub-server] listening on http://127.0.0.1:" + port);
        }
        return running;
    }

    public void stop() {
        synchronized (StubServer.class) {
            if (running == this) {
                running = null;
            }
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last code the SMS/voice gateway stand-in sent to mobile (E.164), or null. */
    public String lastSmsCode(String mobile) {
        return gateway.lastCode(mobile);
    }

    /** How the last code went to mobile: "SMS" or "VOICE" (a call), or null. */
    public String lastCodeType(String mobile) {
        return gateway.lastCodeType(mobile);
    }

    /** What the backend holds of a user (name, locale, gcmregid, image), or null for an unknown uid. */
    public Map<String, String> user(String uid) {
        return backend.user(uid);
    }

    /** The pushes sent so far, oldest first: "to" (uid), "gcmregid" and the GCM data extras (event, body, pid, ...). */
    public List<Map<String, String>> pushLog() {
        return gateway.pushes();
    }

    public static void main(String[] args) throws Exception {
        startOnce(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // the app joins address and path as they are, so "//api/..." is the same path (which URI would
            // read as an authority)
            String path = ex.getRequestURI().toString().replaceFirst("\\?.*", "").replaceFirst("^/+", "/");
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/images/original/")) {
                byte[] image = backend.image(path.substring("/images/original/".length()));
                if (image == null) {
                    send(ex, 404, null, null);
                } else {
                    send(ex, 200, "image/jpeg", image);
                }
                return;
            }
            // the app sends placeholder Basic credentials with every API call: only their presence is checked
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!"POST".equals(ex.getRequestMethod()) || !path.startsWith("/api/") || auth == null || !auth.startsWith("Basic ")) {
                send(ex, auth == null ? 401 : 404, null, null);
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> req = genson.deserialize(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
            Map<String, Object> resp = route(path, req);
            if (resp == null) {
                send(ex, 401, null, null);
            } else {
                send(ex, 200, "application/json; charset=utf-8", genson.serialize(resp).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            System.out.println("[stub-server] " + ex.getRequestURI() + " failed: " + e);
            send(ex, 400, null, null);
        }
    }

    /** The answer to the API call, or null when it needs a user and actor/authtoken name none. */
    private Map<String, Object> route(String path, Map<String, Object> req) {
        switch (path) {
            case "/api/requestConfirmationSms":
                return backend.requestConfirmationSms(req);
            case "/api/registerUser":
                return backend.registerUser(req);
            case "/api/registerFbUser":
                return backend.registerFbUser(req);
            case "/api/getSettings":
                return backend.getSettings();
            default:
        }
        Model.User actor = backend.authenticate(req);
        if (actor == null) {
            return null;
        }
        switch (path) {
            case "/api/getProfileSettings":
                return backend.getProfileSettings(actor, req);
            case "/api/matchUsers":
                return backend.matchUsers(actor, req);
            case "/api/getUsers":
                return backend.getUsers(actor, req);
            case "/api/execute":
                return backend.execute(actor, req);
            case "/api/getNearbyPolls":
                return backend.getNearbyPolls(actor, req);
            case "/api/getCompletionProposals":
                return backend.getCompletionProposals();
            case "/api/getInvitation":
                return backend.getInvitation(actor, req);
            case "/api/getVobeMeContact":
                return backend.getVobeMeContact(actor, req);
            case "/api/getVobeMeLink":
                return backend.getVobeMeLink(actor);
            case "/api/uploadImage":
                return backend.uploadImage(req);
            default:
                throw new IllegalArgumentException("unknown path " + path);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }
}

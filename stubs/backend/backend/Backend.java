// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// Backend: the HTTP server (JDK HttpServer on 127.0.0.1), its public API, and the action dispatch.
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Answers the app's Retrofit calls: POST /utils/user_app.php or /utils/vendor_app.php with a query
 * of one key (do, get, auth_get, ...) naming the action. Dispatch is on script + key + action.
 * Every answer is HTTP 200 with {"status", "message", "data"}; auth_* actions need a known
 * "Authorization: Bearer <token>" or they answer status "auth_required". State lives in memory.
 * Files uploaded with auth_update=profile (either script) and auth_add=offer_requests are served
 * back at GET /uploads/{name}.
 */
public final class Backend {

    /** One action. caller is the token's account for auth_* actions, null otherwise. */
    interface Action {
        JsonObject run(Request req, State.Account caller);
    }

    private static final Set<String> SCRIPTS = Set.of("user_app.php", "vendor_app.php");

    private final HttpServer server;
    private final State state;
    private final Map<String, Action> routes = new HashMap<>();

    private Backend(HttpServer server, State state) {
        this.server = server;
        this.state = state;
    }

    /** Starts on 127.0.0.1 on a free port with fresh state seeded from seed.json. */
    public static Backend start() {
        return start(0);
    }

    private static Backend start(int port) {
        State state = State.fromSeed(Backend.class.getResourceAsStream("seed.json"));
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on 127.0.0.1:" + port, e);
        }
        Backend backend = new Backend(server, state);
        new AccountActions(state).register(backend);
        new ProfileActions(state, backend.imageBaseUrl()).register(backend);
        new WalletActions(state).register(backend);
        new PlanActions(state).register(backend);
        new LotteryActions(state).register(backend);
        new ContentActions(state).register(backend);
        new CatalogueActions(state).register(backend);
        new CouponActions(state).register(backend);
        new BookingActions(state).register(backend);
        new AddonCouponActions(state).register(backend);
        new HomeActions(state).register(backend);
        new VendorActions(state).register(backend);
        new VendorServiceActions(state).register(backend);
        server.createContext("/utils/", backend::handle);
        server.createContext("/uploads/", backend::serveUpload);
        server.start();
        return backend;
    }

    /** The app's GlobalData.BASE_URL equivalent, ending in "/utils/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/utils/";
    }

    /**
     * The app's GlobalData.IMAGE_BASE_URL equivalent, ending in "/uploads/". Files uploaded through
     * auth_update=profile are served there; the seed's image paths are not (no such files).
     */
    public String imageBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/uploads/";
    }

    /** The latest OTP "sent" to this phone, or null if none was. */
    public String otp(String phone) {
        synchronized (state) {
            return state.latestOtp(phone == null ? null : phone.trim());
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the server until killed: port from args[0] if given, else a free one. */
    public static void main(String[] args) {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in running. BASE_URL=" + backend.baseUrl()
                + " IMAGE_BASE_URL=" + backend.imageBaseUrl());
    }

    void route(String script, String key, String action, Action handler) {
        routes.put(script + "?" + key + "=" + action, handler);
    }

    private void handle(HttpExchange ex) {
        try {
            Request req = Request.parse(ex);
            if (!SCRIPTS.contains(req.script)) {
                send(ex, 404, Reply.fail("No such script: " + ex.getRequestURI().getPath()));
            } else if (!"POST".equals(req.method)) {
                send(ex, 405, Reply.fail("Only POST is supported"));
            } else {
                JsonObject reply;
                synchronized (state) {
                    reply = dispatch(req);
                }
                send(ex, 200, reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, Reply.fail("Server error: " + e));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private JsonObject dispatch(Request req) {
        Action action = req.key == null ? null : routes.get(req.script + "?" + req.key + "=" + req.action);
        if (action == null) {
            return Reply.fail("Unknown action: " + req.script + "?" + req.key + "=" + req.action);
        }
        State.Account caller = null;
        if (req.key.startsWith("auth_")) {
            caller = state.byToken(req.token);
            if (caller == null) return Reply.authRequired();
        }
        return action.run(req, caller);
    }

    /** GET /uploads/{name}: an uploaded file's bytes, or 404. */
    private void serveUpload(HttpExchange ex) {
        try {
            String name = ex.getRequestURI().getPath().substring("/uploads/".length());
            byte[] bytes;
            synchronized (state) {
                bytes = state.upload(name);
            }
            if (!"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
            } else if (bytes == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                String type = URLConnection.guessContentTypeFromName(name);
                ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                ex.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } catch (IOException ignored) {
            // the client is gone
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

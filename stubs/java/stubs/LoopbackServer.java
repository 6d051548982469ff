// Base of the loopback stand-ins of the app's servers: an HTTP server on this machine, on a free port, that answers
// each request from the request itself and a small data file under stubs/data.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class LoopbackServer {
    protected static final Gson GSON = new Gson();
    private final HttpServer server;

    protected LoopbackServer() throws IOException {
        this(0);
    }

    /** On the given port, 0 for a free one. */
    protected LoopbackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers a request: the path without its leading slash, the query's parameters and the body. */
    protected abstract Object answer(String method, String path, Map<String, String> query, String body);

    protected static JsonObject data(String name) {
        return GSON.fromJson(new InputStreamReader(LoopbackServer.class.getResourceAsStream("/stubs/" + name), StandardCharsets.UTF_8), JsonObject.class);
    }

    /** Handles an exchange; a stand-in with binary or streamed answers overrides it for those paths. */
    protected void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer;
        try {
            answer = GSON.toJson(answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(1), query, body)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
        } catch (RuntimeException e) {
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, answer.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}

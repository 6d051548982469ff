// Stand-in for the Teragence service (not reachable here) and for the test host its config names, on loopback.
// HTTP (JSON POSTs of api.ApiClient): register (a counter per device UUID), config (for a registered counter:
// the test config of stubs/data/teragence-config.json naming this server's UDP echo port as test host), deadzones,
// tests, errors (stored and acknowledged). UDP: echoes each test packet and keeps its device UUID and sequence.
package stubs.teragence;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TeragenceServer {
    /** The system property api.ApiClient reads its service URL from. */
    public static final String URL_PROPERTY = "teragence.url";
    private static final String DATA = "stubs/teragence-config.json";
    /** Packet header of speedtest.TestPacketBuilder: LE short sequence, int 0, 16-byte GUID. */
    private static final int HEADER_SIZE = 22;

    /** One test packet the test host got. */
    public static final class Packet {
        public final UUID uuid;
        public final int sequence;

        Packet(UUID uuid, int sequence) {
            this.uuid = uuid;
            this.sequence = sequence;
        }
    }

    private final JsonObject data;
    private final HttpServer http;
    private final DatagramSocket udp;
    private final Map<String, Long> counters = new HashMap<>();
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private final List<Packet> packets = Collections.synchronizedList(new ArrayList<Packet>());
    private long nextCounter;

    private TeragenceServer() throws IOException {
        InputStream in = TeragenceServer.class.getClassLoader().getResourceAsStream(DATA);
        if (in == null) {
            throw new IOException(DATA + " not on the classpath");
        }
        try {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        nextCounter = data.get("firstCounter").getAsLong();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        for (final String path : new String[]{"register", "config", "deadzones", "tests", "errors"}) {
            received.put(path, Collections.synchronizedList(new ArrayList<JsonObject>()));
            http.createContext("/" + path, exchange -> handle(path, exchange));
        }
    }

    /** Starts the server on free loopback ports. */
    public static TeragenceServer start() throws IOException {
        TeragenceServer server = new TeragenceServer();
        server.http.start();
        Thread echo = new Thread(server::echo, "teragence-test-host");
        echo.setDaemon(true);
        echo.start();
        return server;
    }

    /** Starts the server and points the client at it (system property {@value #URL_PROPERTY}). */
    public static TeragenceServer startAndPoint() throws IOException {
        TeragenceServer server = start();
        System.setProperty(URL_PROPERTY, server.url());
        return server;
    }

    public String url() {
        InetSocketAddress address = http.getAddress();
        String host = address.getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + address.getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    /** What the server got on one path (register, config, deadzones, tests, errors), oldest first. */
    public List<JsonObject> received(String path) {
        synchronized (received.get(path)) {
            return new ArrayList<>(received.get(path));
        }
    }

    /** The test packets the test host got. */
    public List<Packet> packets() {
        synchronized (packets) {
            return new ArrayList<>(packets);
        }
    }

    private void handle(String path, HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, null);
                return;
            }
            JsonObject request = JsonParser.parseString(readBody(exchange.getRequestBody())).getAsJsonObject();
            JsonObject answer = answer(path, request);
            if (answer == null) {
                reply(exchange, 403, null);
                return;
            }
            received.get(path).add(request);
            reply(exchange, 200, answer);
        } catch (RuntimeException e) {
            reply(exchange, 400, null);
        }
    }

    private JsonObject answer(String path, JsonObject request) {
        JsonObject answer = new JsonObject();
        switch (path) {
            case "register": {
                String uuid = request.get("uuid").getAsString();
                answer.addProperty("counter", counterOf(uuid));
                answer.addProperty("uuid", uuid);
                return answer;
            }
            case "config": {
                if (!isRegistered(request.get("counter").getAsLong())) {
                    return null;
                }
                JsonObject config = data.getAsJsonObject("testConfig").deepCopy();
                config.addProperty("primaryHost", udp.getLocalAddress().getHostAddress());
                config.addProperty("secondaryHost", "");
                config.addProperty("port", udp.getLocalPort());
                return config;
            }
            case "deadzones": {
                JsonArray zones = request.getAsJsonArray("deadZones");
                answer.addProperty("stored", zones.size());
                return answer;
            }
            default: {
                // test and error reports: from a registered device, or (errors before registration) counter 0
                long counter = request.get("counter").getAsLong();
                if (counter != 0 && !isRegistered(counter)) {
                    return null;
                }
                answer.addProperty("stored", 1);
                return answer;
            }
        }
    }

    private synchronized long counterOf(String uuid) {
        Long counter = counters.get(uuid);
        if (counter == null) {
            counter = nextCounter++;
            counters.put(uuid, counter);
        }
        return counter;
    }

    private synchronized boolean isRegistered(long counter) {
        return counters.containsValue(counter);
    }

    private void echo() {
        byte[] buffer = new byte[65507];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                if (packet.getLength() < HEADER_SIZE) {
                    continue;
                }
                ByteBuffer header = ByteBuffer.wrap(buffer, 0, HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
                int sequence = header.getShort() & 0xFFFF;
                header.getInt();
                long high = ((long) header.getInt() << 32) | ((header.getShort() & 0xFFFFL) << 16) | (header.getShort() & 0xFFFFL);
                long low = header.order(ByteOrder.BIG_ENDIAN).getLong();
                packets.add(new Packet(new UUID(high, low), sequence));
                udp.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
            } catch (IOException e) {
                if (udp.isClosed()) {
                    return;
                }
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}

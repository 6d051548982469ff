// Stand-in for NetPerform's speed-test host (the server a target of the config's core.st.urls names), on loopback:
// it streams the download files of the sizes their names give (/testfolder/testvec_050M.bin: 50 MiB; a size without
// unit, as the Wi-Fi cache fill testvec_00512.bin, counts KiB), reads the upload bodies (/testfolder/ds3jhgs7_0N.php)
// and answers with the number of bytes it read, and serves the HTTP-ping file (/testfolder/smallfile.gif, a 1x1 GIF)
// and the web test pages (/<page of core.st.webpages>/). Requests are served at the same time, as the parallel
// streams of a test need; each one is kept (method, path, bytes received and sent) for tests.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class SpeedTestServer extends LoopbackServer {
    private static final Pattern FILE = Pattern.compile("/testfolder/testvec_(\\d+)([KMG]?)\\.bin");
    private static final Pattern UPLOAD = Pattern.compile("/testfolder/ds3jhgs7(_0\\d)?\\.php");
    private static final Pattern PAGE = Pattern.compile("/(testpage\\w*)/?");

    /** A request the host got: what it read of the body and what it sent back. */
    public static final class Request {
        public final String method;
        public final String path;
        public volatile long received;
        public volatile long sent;

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final ExecutorService streams = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "SpeedTestServer");
        thread.setDaemon(true);
        return thread;
    });
    private final byte[] gif;

    public SpeedTestServer() throws IOException {
        super();
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "gif", image);
        gif = image.toByteArray();
    }

    /** The kept requests whose path matches [regex]. */
    public List<Request> requests(String regex) {
        return requests.stream().filter(r -> r.path.matches(regex)).collect(Collectors.toList());
    }

    @Override
    protected void handle(HttpExchange exchange) {
        streams.execute(() -> serve(exchange));
    }

    private void serve(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(exchange.getRequestMethod(), path);
        requests.add(request);
        try (OutputStream out = exchange.getResponseBody()) {
            request.received = exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
            Matcher file = FILE.matcher(path);
            Matcher page = PAGE.matcher(path);
            if (file.matches()) {
                long size = Long.parseLong(file.group(1)) << (10 * (1 + "KMG".indexOf(file.group(2).isEmpty() ? "K" : file.group(2))));
                byte[] block = new byte[64 * 1024];
                new Random(size).nextBytes(block);
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, size);
                while (request.sent < size) {
                    int length = (int) Math.min(block.length, size - request.sent);
                    out.write(block, 0, length);
                    request.sent += length;
                }
            } else if (UPLOAD.matcher(path).matches() && request.method.equals("POST")) {
                send(exchange, out, request, "text/plain", String.valueOf(request.received).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/testfolder/smallfile.gif")) {
                send(exchange, out, request, "image/gif", gif);
            } else if (page.matches()) {
                send(exchange, out, request, "text/html; charset=utf-8", ("<html><head><title>" + page.group(1) + "</title></head><body><h1>"
                        + page.group(1) + "</h1><img src=\"/testfolder/smallfile.gif\"></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException e) {
            // the client closed the stream: a test stops reading or writing once its limits are reached
        }
    }

    private static void send(HttpExchange exchange, OutputStream out, Request request, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        out.write(body);
        request.sent = body.length;
    }

    @Override
    protected Object answer(String method, String path, Map<String, String> query, String body) {
        throw new UnsupportedOperationException("All of this host's answers are streamed");
    }
}

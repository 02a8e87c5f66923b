/*
 * Stand-in for the Pulse backend, which can't be reached here. It listens on 127.0.0.1, takes the
 * JSON POSTs that NetworkService sends to any path, prints and keeps each one, and answers 200, or
 * 400 to a body that is not JSON. failNext makes it answer a given status to the next requests, so
 * the SDK's retry rules can be run. Start it alone with: PulseServer [port]
 */
package pulseserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PulseServer {
    /** One request as it arrived, with the status it was answered. */
    public static class Received {
        public final String path;
        public final int status;
        public final JsonNode body;

        Received(String path, int status, JsonNode body) {
            this.path = path;
            this.status = status;
            this.body = body;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Received> received = new ArrayList<>();
    private final HttpServer server;
    private int failStatus;
    private int failCount;

    /** Starts listening on 127.0.0.1 at the given port, or any free one for 0. */
    public PulseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers the next count requests with the given status instead of handling them. */
    public synchronized void failNext(int status, int count) {
        failStatus = status;
        failCount = count;
    }

    public synchronized void clear() {
        received.clear();
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonNode body = null;
        int status;
        synchronized (this) {
            if (failCount > 0) {
                failCount--;
                status = failStatus;
            } else {
                try {
                    body = mapper.readTree(text);
                    status = body == null || body.isMissingNode() ? 400 : 200;
                } catch (IOException e) {
                    status = 400;
                }
            }
            received.add(new Received(path, status, body));
        }
        System.out.println("[PulseServer] " + exchange.getRequestMethod() + " " + path + " -> " + status + "\n" + text);
        byte[] answer = (status == 200 ? "{\"status\":\"ok\"}" : "{\"status\":\"error\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        PulseServer server = new PulseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[PulseServer] listening at " + server.url());
    }
}

// Stand-in for the player SDK's control plane (GET /live/sdk/config, POST /v2/qoe/batch, the log upload endpoint and the failure report that the config names), on 127.0.0.1.
package controlplane;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers GET /live/sdk/config with the configuration JSON it holds (given at start, replaceable
 * with setConfig), and keeps each POST or PUT sent to the log_upload_endpoint or log_upload_report
 * URL that this configuration names; QoE batches go to {@link #qoe}. The SDK reaches it through
 * DCManager.setProxy(getUrl()).
 */
public final class ControlPlaneServer {
    /** One request the server kept: method, path, content type and body. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String contentType;
        public final byte[] body;

        Received(String method, String path, String contentType, byte[] body) {
            this.method = method;
            this.path = path;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer server;
    private volatile String config;
    public final List<Received> uploads = new CopyOnWriteArrayList<>();
    public final List<Received> reports = new CopyOnWriteArrayList<>();
    public final List<String> configQueries = new CopyOnWriteArrayList<>();
    public final QoeBatchHandler qoe = new QoeBatchHandler();

    public ControlPlaneServer(int port, String config) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/live/sdk/config", this::handleConfig);
        server.createContext("/v2/qoe/batch", qoe);
        server.createContext("/", this::handleUpload);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void stop() {
        server.stop(0);
    }

    private void handleConfig(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "");
            return;
        }
        configQueries.add(exchange.getRequestURI().getRawQuery());
        reply(exchange, 200, config);
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        boolean write = "POST".equals(method) || "PUT".equals(method);
        Received received = new Received(method, path, exchange.getRequestHeaders().getFirst("Content-Type"), body);
        if (write && path.equals(pathOf("log_upload_endpoint"))) {
            uploads.add(received);
            reply(exchange, 200, "{}");
        } else if (write && path.equals(pathOf("log_upload_report"))) {
            reports.add(received);
            reply(exchange, 200, "{}");
        } else {
            reply(exchange, 404, "");
        }
    }

    /** Path of the URL that the current configuration gives under key, or null. */
    private String pathOf(String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(config);
        return m.find() ? URI.create(m.group(1).replace("\\/", "/")).getPath() : null;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** java controlplane.ControlPlaneServer PORT CONFIG_JSON_FILE: serves until the process ends. */
    public static void main(String[] args) throws IOException {
        String config = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        System.out.println(new ControlPlaneServer(Integer.parseInt(args[0]), config).getUrl());
    }
}

// Stand-in for the MoE model server that HTTP_ENDPOINT mode calls (the real server can't be had
// here). It listens on loopback on the port given on its command line and answers the request
// MoEInferenceClient sends, {"candidates":[...],"topK":n}, with
// {"results":[{"className","confidenceScore"}]}: each score computed from that candidate's features
// by three experts (god class, feature envy, complexity), the highest kept, best topK returned.
// An API key given as the second argument is then required in X-Api-Key.
//   java ... moe.ScoringServer <port> [apiKey]
package moe;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class ScoringServer {

    private final HttpServer server;

    public ScoringServer(int port, String apiKey) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, apiKey));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        // The start hands "<port> [apiKey]" over as one argument.
        args = String.join(" ", args).trim().split("\\s+");
        ScoringServer s = new ScoringServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "");
        System.out.println("MoE scoring stand-in on http://127.0.0.1:" + s.port() + "/score");
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private static void handle(HttpExchange exchange, String apiKey) throws IOException {
        try (exchange) {
            if (!apiKey.isEmpty() && !apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            List<Map<String, Object>> results = new ArrayList<>();
            for (JsonElement e : request.getAsJsonArray("candidates")) {
                JsonObject c = e.getAsJsonObject();
                results.add(Map.of("className", c.get("className").getAsString(), "confidenceScore", score(c)));
            }
            results.sort(Comparator.comparingDouble(r -> -(double) r.get("confidenceScore")));
            int topK = request.has("topK") ? request.get("topK").getAsInt() : results.size();
            byte[] body = new Gson().toJson(Map.of("results", results.subList(0, Math.min(Math.max(topK, 0), results.size()))))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        }
    }

    /** The highest of three experts, each a sigmoid around 0.5 of a weighted feature sum. */
    static double score(JsonObject c) {
        double godClass = sigmoid(0.4 * Math.min(1, f(c, "wmc") / 80) + 0.4 * f(c, "lcom")
                + 0.2 * Math.min(1, f(c, "cbo") / 30));
        double envy = sigmoid(0.6 * f(c, "jDeodorantTop") + 0.4 * Math.min(1, f(c, "cbo") / 5));
        double complexity = sigmoid(2 * f(c, "complexityLevel"));
        return Math.max(godClass, Math.max(envy, complexity));
    }

    private static double f(JsonObject c, String name) { return c.has(name) ? c.get(name).getAsDouble() : 0; }

    private static double sigmoid(double x) { return 1 / (1 + Math.exp(-6 * (x - 0.5))); }
}

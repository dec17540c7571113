// Stand-in for the payment server that Home posts to, a billing service that is not rebuilt: a
// small HTTP server on 127.0.0.1. It answers every code as unpaid unless a test's own call to
// registerPaid has registered that (key, code) pair, with the password of a dszip's MOVIE.
package payments;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentServer {
    private final HttpServer server;
    private final Map<String, String> paid = new ConcurrentHashMap<>();

    public PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /**
     * The address to give the app's "shibbeeplayer.paymentUrl" setting.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/secured-movie/payments/v1/";
    }

    /**
     * For tests only: the code pays for the movie key; password is null for an spzip.
     */
    public void registerPaid(String key, String code, String password) {
        paid.put(key + "\n" + code, password == null ? "" : password);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        try {
            JsonObject request = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            String password = paid.get(request.get("key").getAsString() + "\n" + request.get("code").getAsString());
            reply.addProperty("success", password != null);
            reply.addProperty("response", password != null ? "Payment confirmed" : "Invalid payment code");
            if (password != null && !password.isEmpty()) {
                reply.addProperty("password", password);
            }
        } catch (RuntimeException e) {
            reply.addProperty("success", false);
            reply.addProperty("response", "Invalid request");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

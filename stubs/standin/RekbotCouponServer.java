package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Rekbot coupon service (HTTP, on this machine's localhost). It serves
 * {@code GET /api/receipt/{barcode}} and {@code POST /api/receipt/set-not-used} (the barcode as the
 * body) from a coupon file, one coupon a line: {@code barcode;discount;createdAt;expireTime;used}
 * (dates yyyy-MM-dd HH:mm:ss, used 0 or 1). A request without the API key it was started with gets
 * 401. A GET of a known unused coupon marks it used and returns it; set-not-used marks it unused; an
 * unknown coupon, or a GET of a used one, gets 404. State is kept in memory.
 * Start: {@code standin.RekbotCouponServer <port> <coupon file> <api key>}.
 */
public class RekbotCouponServer {

    private static final String PATH = "/api/receipt/";

    private final HttpServer server;
    private final String apiKey;
    private final Map<String, String[]> coupons = new HashMap<>();

    public RekbotCouponServer(int port, Path couponFile, String apiKey) throws IOException {
        this.apiKey = apiKey;
        for (String line : Files.readAllLines(couponFile, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] f = line.trim().split(";");
                coupons.put(f[0], f);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String rest = exchange.getRequestURI().getPath().substring(PATH.length());
        String method = exchange.getRequestMethod();
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-Rekbot-Api-Key"))) {
            reply(exchange, 401, "{}");
        } else if (method.equals("POST") && rest.equals("set-not-used")) {
            String[] c = coupons.get(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).trim());
            if (c == null) {
                reply(exchange, 404, "{}");
            } else {
                c[4] = "0";
                reply(exchange, 200, "{}");
            }
        } else if (method.equals("GET")) {
            String[] c = coupons.get(rest);
            if (c == null || c[4].equals("1")) {
                reply(exchange, 404, "{}");
            } else {
                c[4] = "1";
                reply(exchange, 200, new JSONObject().put("barcode", c[0]).put("discount", Integer.parseInt(c[1]))
                        .put("createdAt", c[2]).put("expireTime", c[3]).put("used", true).toString());
            }
        } else {
            reply(exchange, 405, "{}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        RekbotCouponServer server = new RekbotCouponServer(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
        System.out.println("Rekbot (stand-in) na http://localhost:" + server.getPort() + PATH);
    }
}

package example.payments;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the payment server that the app calls at http://cloud.payments.example/pay/...,
 * keeping each user's paid total in memory. Start it with
 * {@code java stubs/example/payments/PaymentServer.java 8080} and point the app at it with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080.
 */
public class PaymentServer {

    // the key that the app shares with the server for the order info
    private static final String ORDER_KEY = "pe1daV1kPayOrder";

    /** user id to {total, latest pay time in seconds} */
    public static final Map<String, String[]> PAID = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pay/", PaymentServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // one form field: order_info for /pay/paypal, user_id for /pay/paid
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        String value = URLDecoder.decode(body.substring(body.indexOf('=') + 1), UTF_8);
        String answer;
        // behind a proxy the request URI is absolute: take its path
        switch (exchange.getRequestURI().getPath()) {
            case "/pay/paypal":
                answer = report(value);
                break;
            case "/pay/paid":
                String[] paid = PAID.get(value);
                answer = paid == null ? "{}"
                        : "{\"total\":\"" + paid[0] + "\",\"pay_time\":\"" + paid[1] + "\"}";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Adds a reported order, "orderId,userId,productId,status,amount,payTime", to its user's total. */
    private static String report(String orderInfo) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ORDER_KEY.getBytes(UTF_8), "AES"));
            String[] order = new String(cipher.doFinal(Base64.getUrlDecoder().decode(orderInfo)), UTF_8)
                    .split(",");
            float amount = Float.parseFloat(order[4]);
            long payTime = Long.parseLong(order[5]);
            PAID.merge(order[1], new String[] {String.valueOf(amount), String.valueOf(payTime)},
                    (old, now) -> new String[] {
                        String.valueOf(Float.parseFloat(old[0]) + amount),
                        String.valueOf(Math.max(Long.parseLong(old[1]), payTime))});
            return "success";
        } catch (Exception e) {
            return "fail";
        }
    }
}

/*
 * Stand-in for the game server, a host these machines lack: a small HTTP server on loopback at
 * the address that api_endpoint names. For /app_purchase/android it answers
 * {"currency": <the product's price in JPY>} with the productId, orderId and uuid it read, when
 * the request has a uuid, a signature and a receipt whose productId it has a price for;
 * otherwise {"_errors": [why]}.
 * Its prices are given when it starts.
 */
package gameserver;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    private final HttpServer mServer;
    private final Map<String, Integer> mPrices;

    public GameServer(String address, Map<String, Integer> prices) throws IOException {
        Uri uri = Uri.parse(address);
        mPrices = prices;
        mServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        mServer.createContext(uri.getPath() + "/app_purchase/android", this::purchase);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void purchase(HttpExchange exchange) throws IOException {
        String uuid = Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("uuid");
        JSONObject receipt = new JSONObject();
        String productId = null;
        String error;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            receipt = new JSONObject(request.optString("receipt", "{}"));
            productId = receipt.optString("productId");
            if (uuid == null || uuid.isEmpty()) {
                error = "no uuid";
            } else if (request.optString("signature").isEmpty()) {
                error = "no signature";
            } else if (!mPrices.containsKey(productId)) {
                error = "no price for " + productId;
            } else {
                error = null;
            }
        } catch (JSONException e) {
            error = "bad request: " + e.getMessage();
        }
        JSONObject reply = error != null
                ? new JSONObject(Map.of("_errors", new JSONArray(List.of(error))))
                : new JSONObject(Map.of("currency", mPrices.get(productId), "productId", productId,
                        "orderId", receipt.optString("orderId"), "uuid", uuid));
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

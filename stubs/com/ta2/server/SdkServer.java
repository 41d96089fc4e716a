// Stand-in for the SDK server, a game's server: an HTTP server at the address in tsdk.properties
// that answers {"code":0,"data":{...}} or a refusal.
package com.ta2.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

public class SdkServer {

    public static HttpServer start() throws IOException {
        Properties settings = new Properties();
        settings.load(SdkServer.class.getResourceAsStream("/tsdk.properties"));
        URI address = URI.create(settings.getProperty("server"));
        HttpServer server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer;
                try {
                    JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    answer = answer(exchange.getRequestURI().getPath(), request).toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** A channel token "account:time" gets its account's user; a user, product and money get an order, echoed. */
    private static JSONObject answer(String path, JSONObject request) throws JSONException {
        JSONObject data = request;
        if (path.equals("/login")) {
            String token = request.optString("token");
            if (token.isEmpty()) {
                return new JSONObject().put("code", 101).put("msg", "channel token is empty");
            }
            String account = token.split(":")[0];
            data = new JSONObject().put("userId", "u" + Integer.toHexString(account.hashCode()))
                    .put("token", UUID.randomUUID()).put("channelUserId", account).put("channelToken", token);
        } else if (request.optString("userId").isEmpty() || request.optString("productId").isEmpty()
                || request.optInt("money") <= 0) {
            return new JSONObject().put("code", 102).put("msg", "invalid order");
        } else {
            data.put("tSdkOrder", UUID.randomUUID()).put("timeStamp", System.currentTimeMillis() / 1000);
        }
        return new JSONObject().put("code", 0).put("data", data);
    }
}

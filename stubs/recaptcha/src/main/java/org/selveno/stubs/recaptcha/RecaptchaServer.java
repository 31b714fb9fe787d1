/*
 * Plain stand-in of the reCAPTCHA verification service: POST /recaptcha/api/siteverify with the form fields
 * "secret" and "response" answers {"success": true} when the secret is the one the server was started with and a
 * response is given, else {"success": false, "error-codes": [...]}.
 *
 *   java org.selveno.stubs.recaptcha.RecaptchaServer PORT SECRET
 * serves on 127.0.0.1:PORT.
 */
package org.selveno.stubs.recaptcha;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class RecaptchaServer {

    private final HttpServer server;

    public RecaptchaServer(int port, String secret) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/recaptcha/api/siteverify", exchange -> {
            Map<String, String> fields = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                }
            }
            String answer;
            // A missing secret also gets invalid-input-secret here, whereas reCAPTCHA answers
            // missing-input-secret for it.
            if (!secret.equals(fields.get("secret"))) {
                answer = "{\"success\": false, \"error-codes\": [\"invalid-input-secret\"]}";
            } else if (fields.getOrDefault("response", "").isEmpty()) {
                answer = "{\"success\": false, \"error-codes\": [\"missing-input-response\"]}";
            } else {
                // Any non-empty response token passes in this stub, unlike reCAPTCHA, which checks
                // the token and also returns challenge_ts and hostname on success.
                answer = "{\"success\": true}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        new RecaptchaServer(Integer.parseInt(args[0]), args[1]).start();
    }
}

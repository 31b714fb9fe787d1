/*
 * Stand-in of AWS Rekognition, a recognition service these machines lack: a plain HTTP server on 127.0.0.1 that
 * answers DetectLabels (AWS JSON 1.1 protocol, X-Amz-Target RekognitionService.DetectLabels) for images sent as
 * bytes. Its labels are the colours of the image: each named colour with the share of pixels that have it as
 * confidence (0-100), highest first, kept from MinConfidence (default 55) up to MaxLabels.
 * Start: mvn -q -pl stubs/rekognition compile exec:java [-Dexec.args=PORT] (port 9411 unless given).
 */
package org.selveno.stubs.rekognition;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class RekognitionStandIn {

    private RekognitionStandIn() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9411);
        System.out.println("Rekognition stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves on 127.0.0.1 at that port (0: a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every path and method reaches the handler, and no credentials or signature are checked,
        // whereas Rekognition requires requests signed with AWS Signature Version 4.
        server.createContext("/", RekognitionStandIn::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            if (!"RekognitionService.DetectLabels".equals(target)) {
                answer(exchange, 400, error("UnknownOperationException", "Operation not served: " + target));
                return;
            }
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            JSONObject image = request.optJSONObject("Image");
            // Only inline Bytes are read, so an S3Object image, which Rekognition accepts, gets
            // InvalidImageFormatException here, and the 5 MB limit on image bytes is not enforced.
            BufferedImage picture = image == null || !image.has("Bytes") ? null
                    : ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.getString("Bytes"))));
            if (picture == null) {
                answer(exchange, 400, error("InvalidImageFormatException", "Request has unsupported image format"));
                return;
            }
            answer(exchange, 200, detectLabels(picture, request.optInt("MaxLabels", Integer.MAX_VALUE),
                    request.optDouble("MinConfidence", 55)));
        } catch (RuntimeException e) {
            answer(exchange, 400, error("InvalidParameterException", String.valueOf(e.getMessage())));
        }
    }

    private static JSONObject detectLabels(BufferedImage picture, int maxLabels, double minConfidence) {
        Map<String, Integer> counts = new TreeMap<>();
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                counts.merge(colourName(picture.getRGB(x, y)), 1, Integer::sum);
            }
        }
        double pixels = (double) picture.getWidth() * picture.getHeight();
        Map<String, Double> confidences = new LinkedHashMap<>();
        counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                .forEach(entry -> confidences.put(entry.getKey(), 100 * entry.getValue() / pixels));
        JSONArray labels = new JSONArray();
        confidences.forEach((name, confidence) -> {
            if (confidence >= minConfidence && labels.length() < maxLabels) {
                // Each label carries only Name and Confidence, without the Instances and Parents
                // lists that Rekognition returns.
                labels.put(new JSONObject().put("Name", name).put("Confidence", confidence));
            }
        });
        // LabelModelVersion is a fixed marker of this stub, not a version that Rekognition
        // reports.
        return new JSONObject().put("Labels", labels).put("LabelModelVersion", "colours-1");
    }

    private static String colourName(int rgb) {
        float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, null);
        if (hsb[2] < 0.2f) {
            return "Black";
        }
        if (hsb[1] < 0.15f) {
            return hsb[2] > 0.85f ? "White" : "Gray";
        }
        float hue = hsb[0] * 360;
        return hue < 15 || hue >= 345 ? "Red" : hue < 45 ? "Orange" : hue < 70 ? "Yellow" : hue < 160 ? "Green"
                : hue < 200 ? "Cyan" : hue < 260 ? "Blue" : hue < 290 ? "Purple" : "Pink";
    }

    private static JSONObject error(String type, String message) {
        return new JSONObject().put("__type", type).put("message", message);
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Builds and sends one multipart/form-data POST over an HttpURLConnection. The constructor sets
 * the method and the Content-Type header with the boundary and then opens the request body;
 * addFormField and addFilePart write each part straight into that body in the order they are
 * called. finish writes the closing delimiter, closes the body, checks the status and answers the
 * response text. Calls must go constructor, any number of parts, then finish exactly once: after
 * finish the body stream is closed, so no more parts can be written.
 */
package org.selveno.modules.marketo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Sends a multipart/form-data POST: fields and file parts are streamed as they are added, finish() sends the request
 * and answers the response body.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    /**
     * Each part opens with "--" plus this value and the body ends with "--" plus this value plus
     * "--". A random UUID makes it very unlikely that the delimiter also appears inside field
     * values or file bytes.
     */
    private final String boundary = "----" + UUID.randomUUID();
    private final Charset charset;
    private final HttpURLConnection connection;
    private final OutputStream out;

    /**
     * Charset.forName throws an unchecked exception for an unknown name. The headers are set
     * before getOutputStream because request properties cannot be changed once the body has been
     * opened.
     */
    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = Charset.forName(charset);
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        out = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_FEED + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset.name() + LINE_FEED + LINE_FEED + value + LINE_FEED);
    }

    /** Adds the stream's bytes as the file fileName, and closes the stream. */
    public void addFilePart(String fieldName, InputStream file, String fileName) throws IOException {
        // The type is guessed from the file extension only, for example "a.pdf" gives
        // application/pdf. It is null for unknown or missing extensions, which then fall back to
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(fileName);
        write("--" + boundary + LINE_FEED + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                + fileName + "\"" + LINE_FEED + "Content-Type: " + (type != null ? type : "application/octet-stream")
                + LINE_FEED + LINE_FEED);
        // try-with-resources closes the caller's stream even when copying fails partway.
        try (InputStream in = file) {
            in.transferTo(out);
        }
        // The CRLF after the raw bytes ends the part, so the next delimiter starts on its own
        // line.
        write(LINE_FEED);
    }

    /** Sends the request; answers the response body, or throws when the server does not answer 2xx. */
    public String finish() throws IOException {
        write("--" + boundary + "--" + LINE_FEED);
        // Closing the body completes the request; getResponseCode then waits for the server's
        // answer.
        out.close();
        int status = connection.getResponseCode();
        // Integer division keeps only the hundreds digit, so 200 through 299 pass: 201 / 100 = 2
        // is accepted, while 302 / 100 = 3 throws. The error body is not read.
        if (status / 100 != 2) {
            connection.disconnect();
            throw new IOException("Server returned status " + status);
        }
        try (InputStream in = connection.getInputStream()) {
            // The response is decoded with the request's charset, whatever charset the server
            // declares.
            return new String(in.readAllBytes(), charset);
        } finally {
            connection.disconnect();
        }
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(charset));
    }
}

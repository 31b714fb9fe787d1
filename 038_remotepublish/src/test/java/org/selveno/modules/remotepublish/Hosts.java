/*
 * Starts, once per JVM, the source host, a target host in a child JVM and an SMTP server that
 * receives the source's mail, then imports each side's example site. The tests then drive both
 * servers over HTTP through one shared client. start must run before the other methods, because it
 * sets the base URLs and the root credentials they use. post and form send those credentials;
 * status and get send none.
 */
package org.selveno.modules.remotepublish;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.selveno.host.SelvenoHost;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The two servers of a publication: the source is this JVM's host, the target a second host started from the same
 * class path in its own JVM (each host has its own repository and journal); both import their example site.
 */
final class Hosts {

    /**
     * One client for all requests of every test class.
     */
    static final HttpClient CLIENT = HttpClient.newHttpClient();
    static String source;
    static String target;
    /**
     * Basic credentials of root, built from the shared host's root.password setting and sent with
     * every post and form.
     */
    static String auth;
    static GreenMail mail;
    private static Process targetProcess;

    private Hosts() {
    }

    static synchronized void start() throws Exception {
        // Returns at once after the first start, so several test classes may call it; synchronized
        // keeps two callers from launching a second target.
        if (source != null) {
            return;
        }
        // The source mails its administrator through this SMTP server.
        mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        System.setProperty("mail.to", "admin@example.org");
        System.setProperty("mail.from", "platform@example.org");
        SelvenoHost host = SelvenoHost.shared();
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        source = "http://127.0.0.1:" + host.getPort();
        // The target's port is chosen here and handed to the child JVM as http.port.
        int port = freePort();
        // The child runs the same host class on the same class path with
        // distantPublicationServerMode=true, its output going to target/target-host.log.
        targetProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dhttp.port=" + port, "-DdistantPublicationServerMode=true",
                "-Dorg.slf4j.simpleLogger.defaultLogLevel=warn", SelvenoHost.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/target-host.log")).start();
        // The child is destroyed when this JVM exits, so no target process outlives the test run.
        Runtime.getRuntime().addShutdownHook(new Thread(targetProcess::destroy));
        target = "http://127.0.0.1:" + port;
        // Polls the target's sites page up to 600 times, 100 ms apart (about a minute); an
        // IOException means nothing listens yet, and any answer, whatever its status, ends the
        // wait.
        for (int i = 0; i < 600; i++) {
            try {
                CLIENT.send(HttpRequest.newBuilder(URI.create(target + "/cms/render/live/en/sites.html")).build(),
                        HttpResponse.BodyHandlers.discarding());
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        site(target, Files.readString(Path.of("example/target-site.xml")));
        site(source, Files.readString(Path.of("example/source-site.xml")));
    }

    /** Imports a site (document view XML) on the server and publishes it. */
    static void site(String server, String xml) throws Exception {
        post(server, "/cms/render/default/en/sites.import.do", xml);
        // The site key is the root element's name, the text from the second character to the first
        // space: "<zeta xmlns:jcr=..." gives "zeta". The XML must therefore open with its root
        // element and have a space after the element name.
        String key = xml.substring(1, xml.indexOf(' '));
        post(server, "/cms/render/default/en/sites/" + key + ".publish.do", "");
    }

    private static int freePort() throws java.io.IOException {
        // Binding port 0 lets the system pick a free port; the socket is closed on return so the
        // caller can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static HttpResponse<String> post(String server, String path, String body) throws Exception {
        // Sends the body as text/xml with root's credentials, as the import, publish and job-check
        // calls use it.
        return post(server, path, "text/xml", body.getBytes(StandardCharsets.UTF_8), auth);
    }

    static HttpResponse<String> post(String server, String path, String type, byte[] body, String credentials)
            throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(server + path)).header("Authorization", credentials)
                .header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** A form post of name=value pairs. */
    static HttpResponse<String> form(String server, String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        // Reads the arguments as name, value pairs: names go in as given, values are URL-encoded,
        // and pairs are joined with "&". For example ("a", "x y", "b", "1") gives "a=x+y&b=1". An
        // odd count fails on the missing last value with an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                    .append(java.net.URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return post(server, path, "application/x-www-form-urlencoded",
                body.toString().getBytes(StandardCharsets.UTF_8), auth);
    }

    static int status(String server, String path) throws Exception {
        // An unauthenticated GET whose body is discarded; only the status code is returned.
        return CLIENT.send(HttpRequest.newBuilder(URI.create(server + path)).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    static String get(String server, String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(server + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}

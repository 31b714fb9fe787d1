/*
 * start builds a java command from the JVM running the tests, passes the HTTP port, a per-host
 * temporary directory and every setting as -D properties, and polls the host log until it reports
 * serving. The port and tmp are fixed at construction, so a host that is stopped and started again
 * keeps its HTTP address and its temporary files. publish sends one POST with optional credentials
 * and cookie, and the port helpers pick free ports for callers.
 */
package org.selveno.modules.session;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/** A host started as users start it (its own JVM, settings as system properties), stopped as an operator stops it. */
final class HostProcess {

    /**
     * One client shared by all hosts and by the static publish.
     */
    static final HttpClient CLIENT = HttpClient.newHttpClient();

    final int port;
    private final Map<String, String> settings;
    final Path tmp;
    private Process process;

    HostProcess(Map<String, String> settings) throws IOException {
        this.settings = settings;
        // The port is chosen once here, so every later start of this host listens on the same
        // address.
        port = freePort();
        // Created under target in the working directory, which must already exist.
        tmp = Files.createTempDirectory(Path.of("target"), "host");
    }

    HostProcess start() throws Exception {
        // Uses the java binary of the JVM running the tests, with a 384 MB heap cap.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xmx384m", "-Dhttp.port=" + port, "-Djava.io.tmpdir=" + tmp.toAbsolutePath()));
        settings.forEach((key, value) -> command.add("-D" + key + "=" + value));
        // Prefers surefire.test.class.path when it is set and falls back to java.class.path, so
        // the host sees the test classpath.
        command.addAll(List.of("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "org.selveno.host.SelvenoHost"));
        File log = tmp.resolve("host.log").toFile();
        // Merges stderr into stdout and sends both to host.log; Redirect.to truncates an existing
        // file, so after a restart an old "Serving on" line cannot satisfy the poll.
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.to(log))
                .start();
        // Allows 120 seconds for startup.
        long end = System.currentTimeMillis() + 120_000;
        while (!Files.readString(log.toPath()).contains("Serving on")) {
            // Fails at once if the process has died or the deadline has passed, and puts the whole
            // log in the message.
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("Host did not start: " + Files.readString(log.toPath()));
            }
            Thread.sleep(200);
        }
        return this;
    }

    /** SIGTERM, as an operator stops the platform: its shutdown runs. */
    void stop() throws InterruptedException {
        // destroy asks for normal termination, and waitFor then waits at most 60 seconds without
        // checking the result.
        process.destroy();
        process.waitFor(60, TimeUnit.SECONDS);
    }

    HttpResponse<String> publish(String authorization, String cookie) throws Exception {
        return publish(port, authorization, cookie);
    }

    /** Publishes the system site, a job only signed-in users may run: 200 for them, 401 for guests. */
    static HttpResponse<String> publish(int port, String authorization, String cookie) throws Exception {
        // The request has no body, and the credentials and cookie are added only when they are not
        // null.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                + "/cms/render/default/en/sites/systemsite.publish.do")).POST(HttpRequest.BodyPublishers.noBody());
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Port 0 lets the operating system choose, and the socket is closed on return so the port can
     * be handed on.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A port p with p + 1 free too (a cluster member and its sessions' Hazelcast). */
    static int freePortPair() throws IOException {
        while (true) {
            // nextInt's upper bound is exclusive, so p lies in 21000..28999 and p + 1 is at most
            // 29000.
            int port = ThreadLocalRandom.current().nextInt(21000, 29000);
            // Both sockets are opened and then closed, so p is returned only when p and p + 1 both
            // bind; a failure on either one retries.
            try (ServerSocket first = new ServerSocket(port); ServerSocket second = new ServerSocket(port + 1)) {
                return port;
            } catch (IOException e) {
                // taken, try another
            }
        }
    }
}

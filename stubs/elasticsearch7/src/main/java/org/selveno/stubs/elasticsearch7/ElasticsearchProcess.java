/*
 * Starts Elasticsearch 7.10 (ElasticsearchServer) in a JVM of its own, once per test JVM: the modules' 7.13 client
 * and this server can't share a class path. It names no class of the server, so the client's tests can load it.
 */
package org.selveno.stubs.elasticsearch7;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ElasticsearchProcess {

    private static Process shared;
    private static int sharedPort;

    private ElasticsearchProcess() {
    }

    /**
     * Starts the node in a JVM of its own, once per JVM, from this module's build (moduleDir/target), and waits for
     * its HTTP port; answers that port (the one of the node already started, if any). The process ends with the JVM.
     */
    public static int start(File moduleDir, int basePort) throws Exception {
        return start(moduleDir, basePort, basePort + 101);
    }

    /** The same, with the node's transport on transportPort. */
    public static synchronized int start(File moduleDir, int basePort, int transportPort) throws Exception {
        if (shared == null) {
            int port = basePort + 1;
            String classPath = new File(moduleDir, "target/classes") + File.pathSeparator
                    + Files.readString(moduleDir.toPath().resolve("target/classpath.txt")).trim();
            Path log = Files.createTempFile("es7", ".log");
            shared = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx512m",
                    "-cp", classPath, "org.selveno.stubs.elasticsearch7.ElasticsearchServer", "selveno-test", String.valueOf(basePort),
                    String.valueOf(transportPort))
                    .redirectErrorStream(true).redirectOutput(log.toFile()).start();
            Process process = shared;
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            long end = System.currentTimeMillis() + 180_000;
            while (!answers(port)) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("Elasticsearch did not start, see " + log);
                }
                Thread.sleep(500);
            }
            sharedPort = port;
        }
        return sharedPort;
    }

    private static boolean answers(int port) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                    + "/_cluster/health?wait_for_status=yellow&timeout=1s").openConnection();
            return connection.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }
}

/*
 * Starts Elasticsearch 6.8 here (5.6 in stubs/esconnector5, which compiles this file against that runner), in-process
 * (the codelibs cluster runner from Maven Central): one node on 127.0.0.1, HTTP on basePort + 1 and transport on
 * basePort + 101 (or transportBasePort + 1). Used by the README's command and by the tests (one node per JVM).
 */
package org.selveno.stubs.esconnector;

import java.nio.file.Files;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;

public final class ElasticsearchServer {

    private static ElasticsearchClusterRunner shared;

    private ElasticsearchServer() {
    }

    /** Starts the node (once per JVM) and answers its transport port. */
    public static synchronized int start(String clusterName, int basePort) throws Exception {
        return start(clusterName, basePort, basePort + 100);
    }

    /** Starts the node (once per JVM), HTTP on basePort + 1, transport on transportBasePort + 1, the port it answers. */
    public static synchronized int start(String clusterName, int basePort, int transportBasePort) throws Exception {
        if (shared == null) {
            // Elasticsearch's own assertions (test runs enable them) fail on this machine's control groups.
            ElasticsearchServer.class.getClassLoader().setPackageAssertionStatus("org.elasticsearch", false);
            ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
            runner.setMaxHttpPort(-1);
            runner.setMaxTransportPort(-1);
            runner.onBuild((n, settings) -> settings.put("network.host", "127.0.0.1"))
                    .build(ElasticsearchClusterRunner.newConfigs().numOfNode(1).clusterName(clusterName)
                            .baseHttpPort(basePort).baseTransportPort(transportBasePort)
                            .basePath(Files.createTempDirectory("es").toString()));
            runner.ensureYellow();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    runner.close();
                } catch (Exception ignored) {
                    // the JVM ends anyway
                }
                runner.clean();
            }));
            shared = runner;
        }
        return transportBasePort + 1;
    }

    /** {@code ElasticsearchServer [clusterName] [basePort]}: runs until stopped. */
    public static void main(String[] args) throws Exception {
        String clusterName = args.length > 0 ? args[0] : "selveno";
        int port = start(clusterName, args.length > 1 ? Integer.parseInt(args[1]) : 9200);
        System.out.println("Elasticsearch cluster " + clusterName + " ready, transport on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}

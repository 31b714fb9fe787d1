/*
 * Starts Elasticsearch 7.10 here (the codelibs cluster runner from Maven Central): one node on 127.0.0.1, HTTP on
 * basePort + 1 and transport on basePort + 101 (or the port given third). The README's command runs it; the tests
 * of 007 and 023 start it through ElasticsearchProcess.
 */
package org.selveno.stubs.elasticsearch7;

import java.nio.file.Files;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;

public final class ElasticsearchServer {

    private ElasticsearchServer() {
    }

    /** {@code ElasticsearchServer [clusterName] [basePort] [transportPort]}: runs until stopped. */
    public static void main(String[] args) throws Exception {
        String clusterName = args.length > 0 ? args[0] : "selveno";
        int basePort = args.length > 1 ? Integer.parseInt(args[1]) : 9500;
        int transportPort = args.length > 2 ? Integer.parseInt(args[2]) : basePort + 101;
        ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
        runner.setMaxHttpPort(-1);
        runner.onBuild((n, settings) -> settings.put("network.host", "127.0.0.1").put("transport.port", String.valueOf(transportPort))
                .putList("node.roles", "master", "data", "ingest"))
                .build(ElasticsearchClusterRunner.newConfigs().numOfNode(1).clusterName(clusterName)
                        .baseHttpPort(basePort)
                        .basePath(Files.createTempDirectory("es7").toString()));
        runner.ensureYellow();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                runner.close();
            } catch (Exception ignored) {
                // the JVM ends anyway
            }
            runner.clean();
        }));
        System.out.println("Elasticsearch 7 cluster " + clusterName + " ready, HTTP on 127.0.0.1:" + (basePort + 1));
        Thread.currentThread().join();
    }
}

/*
 * Spring configuration that enables Hazelcast-backed HTTP sessions and builds the Hazelcast
 * instance they use. The bean method makes sure hazelcast-ds.xml exists under the var disk path's
 * karaf/etc folder, copying the packaged default from the module bundle when it is missing. It
 * then builds a Config from that file and wraps it in SelvenoHazelcastInstanceBean, whose destroy
 * Spring calls on shutdown. setSelvenoModule and setDiscoveryServices must have run before the
 * bean is created.
 */
package org.selveno.modules.session.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.XmlConfigBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.karaf.cellar.core.discovery.DiscoveryService;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.services.templates.SelvenoModuleAware;
import org.selveno.settings.SettingsBean;
import org.selveno.utils.ClassLoaderUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.session.hazelcast.config.annotation.web.http.EnableHazelcastHttpSession;

@EnableHazelcastHttpSession
@Configuration
public class SelvenoHazelcastInstanceConfig implements SelvenoModuleAware {

    private static final Logger logger = LoggerFactory.getLogger(SelvenoHazelcastInstanceConfig.class);

    private SelvenoTemplatesPackage selvenoTemplatesPackage;
    private List<DiscoveryService> discoveryServices;

    public void setSelvenoModule(SelvenoTemplatesPackage selvenoTemplatesPackage) {
        this.selvenoTemplatesPackage = selvenoTemplatesPackage;
    }
    public void setDiscoveryServices(List<DiscoveryService> discoveryServices) {
        this.discoveryServices = discoveryServices;
    }

    @Bean(destroyMethod = "destroy")
    public SelvenoHazelcastInstanceBean selvenoHazelcastInstanceBean() {
        Path path = Paths.get(SettingsBean.getInstance().getSelvenoVarDiskPath(), "karaf", "etc", "hazelcast-ds.xml");
        // The file is copied only when absent, so edits to the copy on disk survive restarts. A
        // failed copy is only logged; the config build then fails to find the file and the method
        // returns null.
        if (!path.toFile().exists()) {
            try (InputStream is = selvenoTemplatesPackage.getBundle().getResource("META-INF/configurations/hazelcast-ds.xml").openStream()) {
                Files.copy(is, path, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                logger.error("Cannot copy configuration file", e);
            }
        }
        try {
            // The session cluster port is derived from the main cluster port plus one, for example
            // 5701 to 5702, and is set before parsing so the XML can refer to it. If
            // cluster.hazelcast.bindPort is unset, parseInt throws NumberFormatException, which
            // the catch below does not handle.
            System.setProperty("cluster.hazelcastds.bindPort", Integer.toString(Integer.parseInt(System.getProperty("cluster.hazelcast.bindPort"))+1));
            Config config = new XmlConfigBuilder(path.toFile().getPath()).build();
            // Hazelcast resolves classes through this loader instead of its own.
            config.setClassLoader(new ClassLoaderUtils.CoreAndModulesClassLoader(ClassLoaderUtils.CoreAndModulesClassLoader.class.getClassLoader()));
            // The server id keeps instance names apart, for example "distributed-sessions-node1";
            // an unset property yields "distributed-sessions-null".
            config.setInstanceName("distributed-sessions-" + System.getProperty("cluster.node.serverId"));
            return new SelvenoHazelcastInstanceBean(config, discoveryServices);
        } catch (FileNotFoundException e) {
            logger.error("Cannot read configuration");
            return null;
        }
    }

}

/*
 * Stand-in of the platform: the OSGi configurations that modules ship, META-INF/configurations/<pid>.cfg (or
 * <factory pid>-<name>.cfg for a factory configuration), given to ConfigurationAdmin as the platform's file
 * installer does, with felix.fileinstall.filename naming the file.
 */
package org.selveno.host;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

final class ModuleConfigurations {

    private ModuleConfigurations() {
    }

    static void load(BundleContext context) throws Exception {
        ConfigurationAdmin admin = context.getService(context.getServiceReference(ConfigurationAdmin.class));
        for (Resource file : new PathMatchingResourcePatternResolver()
                .getResources("classpath*:META-INF/configurations/*.cfg")) {
            Properties properties = new Properties();
            try (InputStream in = file.getInputStream()) {
                properties.load(in);
            }
            String name = file.getFilename().substring(0, file.getFilename().length() - ".cfg".length());
            int dash = name.indexOf('-');
            Configuration configuration = dash < 0 ? admin.getConfiguration(name, "?")
                    : admin.getFactoryConfiguration(name.substring(0, dash), name.substring(dash + 1), "?");
            Hashtable<String, Object> values = new Hashtable<>();
            properties.stringPropertyNames().forEach(key -> values.put(key, properties.getProperty(key).trim()));
            values.put("felix.fileinstall.filename", file.getURL().toString());
            configuration.update(values);
        }
    }
}

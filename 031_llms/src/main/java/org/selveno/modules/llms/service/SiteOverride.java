package org.selveno.modules.llms.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.metatype.annotations.Designate;

/**
 * One factory configuration holding the values of the generation that differ
 * for one site.
 */
@Component(
        service = SiteOverride.class,
        configurationPid = "org.selveno.modules.llms.site",
        configurationPolicy = ConfigurationPolicy.REQUIRE
)
@Designate(ocd = LlmsSiteConfig.class, factory = true)
public class SiteOverride {

    /**
     * The file name prefix of a factory configuration for this pid:
     * "org.selveno.modules.llms.site-", 28 characters.
     */
    private static final String FILE_PREFIX = "org.selveno.modules.llms." + "site" + "-";

    /**
     * Empty until activated, so the getters then give their empty results.
     */
    private final AtomicReference<Map<String, Object>> properties = new AtomicReference<>(Map.of());

    @Activate
    @Modified
    public void activate(Map<String, Object> configured) {
        // An immutable snapshot replaced as a whole on each change. Map.copyOf throws on a null
        // key or value.
        properties.set(Map.copyOf(new HashMap<>(configured)));
    }

    public String siteKey() {
        Object key = properties().get("siteKey");
        // A missing key gives an empty string, never null.
        return key == null ? "" : String.valueOf(key).trim();
    }

    /**
     * The instance name of this configuration: the part of {@code service.pid}
     * after {@code ~}, else the name of the {@code felix.fileinstall.filename}
     * file without its prefix and extension; null when neither gives one.
     */
    public String identifier() {
        Map<String, Object> configured = properties();
        Object pid = configured.get("service.pid");
        String text = pid == null ? "" : String.valueOf(pid);
        int at = text.indexOf('~');
        // A '~' as the last character gives no name, so the file name is tried instead.
        if (at >= 0 && at < text.length() - 1) {
            return text.substring(at + 1);
        }
        Object file = configured.get("felix.fileinstall.filename");
        String name = file == null ? "" : String.valueOf(file);
        // With no '/' the index is -1, and the whole name is kept.
        name = name.substring(name.lastIndexOf('/') + 1);
        int dash = name.indexOf(FILE_PREFIX);
        int dot = name.lastIndexOf('.');
        // "org.selveno.modules.llms.site-mysite.cfg" gives "mysite". The dot must come after the
        // prefix, so a name without an extension, or with nothing between prefix and dot, gives
        // null.
        return dash == 0 && dot > FILE_PREFIX.length() ? name.substring(FILE_PREFIX.length(), dot) : null;
    }

    public Map<String, Object> properties() {
        return properties.get();
    }
}

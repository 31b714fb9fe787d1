package org.selveno.modules.osgiconfigmanager.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.osgi.service.metatype.MetaTypeInformation;
import org.osgi.service.metatype.MetaTypeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds which bundles use a configuration.
 */
final class ConfigurationUsageLookup {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationUsageLookup.class);
    static final String BOUND = "BOUND";
    static final String COMPONENT = "COMPONENT";
    static final String MANAGED_SERVICE = "MANAGED_SERVICE";
    static final String MANAGED_SERVICE_FACTORY = "MANAGED_SERVICE_FACTORY";
    static final String METATYPE = "METATYPE";

    /**
     * Position gives the display order of usages within a bundle. A kind missing here would sort
     * first, since indexOf returns -1.
     */
    private static final List<String> KIND_ORDER =
            List.of(BOUND, COMPONENT, MANAGED_SERVICE, MANAGED_SERVICE_FACTORY, METATYPE);

    static final String STATE_DISABLED = "DISABLED";

    /** Property set by Felix FileInstall on the configurations it installs. */
    private static final String FILEINSTALL_FILENAME = "felix.fileinstall.filename";

    /**
     * A location starting with this marks a multi-location binding, not a single bundle, so
     * collectBound skips it.
     */
    private static final String MULTI_LOCATION_PREFIX = "?";

    private final BundleContext context;
    private final ConfigurationAdmin configurationAdmin;
    private final ServiceComponentRuntime serviceComponentRuntime;
    private final MetaTypeService metaTypeService;

    ConfigurationUsageLookup(BundleContext context,
                              ConfigurationAdmin configurationAdmin,
                              ServiceComponentRuntime serviceComponentRuntime,
                              MetaTypeService metaTypeService) {
        this.context = context;
        this.configurationAdmin = configurationAdmin;
        this.serviceComponentRuntime = serviceComponentRuntime;
        this.metaTypeService = metaTypeService;
    }

    /**
     * The PID or factory PID a file refers to and the configurations already
     * loaded behind that name.
     */
    static final class Target {
        /**
         * resolveTarget sets at most one of pid and factoryPid. configurations is empty when
         * nothing is deployed.
         */
        final String pid;
        final String factoryPid;
        final List<Loaded> configurations;

        Target(String pid, String factoryPid, List<Loaded> configurations) {
            this.pid = pid;
            this.factoryPid = factoryPid;
            this.configurations = configurations;
        }
    }

    static final class Loaded {
        final String pid;
        final String factoryPid;
        final String location;

        private Loaded(String pid, String factoryPid, String location) {
            this.pid = pid;
            this.factoryPid = factoryPid;
            this.location = location;
        }

        static Loaded read(Configuration configuration) {
            try {
                return new Loaded(configuration.getPid(), configuration.getFactoryPid(), configuration.getBundleLocation());
            } catch (RuntimeException e) {
                // The configuration was deleted while listing: not a problem.
                LOGGER.debug("Skipping a configuration deleted, or not readable, during the lookup", e);
                return null;
            }
        }
    }

    /**
     * Returns the bundles using the configuration stored in a file.
     *
     * @param filename file name as presented on disk, matched against the
     *                 felix.fileinstall.filename property
     * @param baseName file name without extension: the service.pid of a
     *                 PID configuration or the factory PID of a factory one
     */
    List<Map<String, Object>> find(String filename, String baseName) {
        return find(resolveTarget(filename, baseName));
    }

    /**
     * The collectors share byBundle, keyed by bundle id, so a bundle found several ways yields one
     * entry listing every usage.
     */
    List<Map<String, Object>> find(Target target) {
        Map<Long, Map<String, Object>> byBundle = new LinkedHashMap<>();
        Bundle[] bundles = context.getBundles();
        collectBound(target, bundles, byBundle);
        collectComponents(target, byBundle);
        collectManagedServices(target, byBundle);
        collectMetatype(target, bundles, byBundle);

        List<Map<String, Object>> result = new ArrayList<>(byBundle.values());
        for (Map<String, Object> entry : result) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> usages = (List<Map<String, Object>>) entry.get("usages");
            usages.sort(Comparator.comparingInt(usage ->
                    KIND_ORDER.indexOf((String) usage.get("kind"))));
        }
        // Versions compare as strings, so 10.0.0 sorts before 2.0.0. A null symbolic name sorts as
        // the text "null".
        result.sort(Comparator.<Map<String, Object>, String>comparing(entry -> String.valueOf(entry.get("symbolicName")))
                .thenComparing(entry -> String.valueOf(entry.get("version"))));
        return result;
    }

    Target resolveTarget(String filename, String baseName) {
        // The * before the slash matches any directory. Escaping keeps a * inside the file name
        // literal.
        List<Loaded> loaded = listConfigurations("(" + FILEINSTALL_FILENAME + "=*/" + escapeFilterValue(filename) + ")");
        if (!loaded.isEmpty()) {
            // The first match decides between PID and factory PID. A factory target leaves pid
            // null.
            Loaded configuration = loaded.get(0);
            return new Target(
                    configuration.factoryPid == null ? configuration.pid : null,
                    configuration.factoryPid,
                    loaded);
        }
        // '~' wins over '-'. For app-config~prod the factory PID is app-config, and for app-prod
        // it is app.
        int separator = baseName.indexOf('~');
        if (separator < 0) {
            separator = baseName.indexOf('-');
        }
        // A separator at index 0 does not count, so the whole name is then taken as a PID.
        if (separator > 0) {
            // Not deployed yet: only the bundles referencing the factory PID
            // can be listed.
            return new Target(null, baseName.substring(0, separator), List.of());
        }
        // Reached when no configuration carries the file name, so the PID is looked up directly.
        return new Target(baseName, null,
                listConfigurations("(service.pid=" + escapeFilterValue(baseName) + ")"));
    }

    private void collectBound(Target target, Bundle[] bundles, Map<Long, Map<String, Object>> byBundle) {
        if (bundles == null) {
            return;
        }
        for (Loaded configuration : target.configurations) {
            String location = configuration.location;
            // A null location means the configuration is not bound.
            if (location == null || location.startsWith(MULTI_LOCATION_PREFIX)) {
                continue;
            }
            // Every bundle installed from that location is counted, not just the first.
            for (Bundle bundle : bundles) {
                if (location.equals(bundle.getLocation())) {
                    addUsage(byBundle, bundle, BOUND, configuration.pid, null);
                }
            }
        }
    }

    private void collectComponents(Target target, Map<Long, Map<String, Object>> byBundle) {
        if (serviceComponentRuntime == null) {
            return;
        }
        try {
            // An empty bundle array asks for the descriptions of all bundles.
            for (ComponentDescriptionDTO description : serviceComponentRuntime.getComponentDescriptionDTOs(new Bundle[0])) {
                if (description.bundle == null || !takesTarget(description.configurationPid, target)) {
                    continue;
                }
                Bundle bundle = context.getBundle(description.bundle.id);
                if (bundle != null) {
                    addUsage(byBundle, bundle, COMPONENT, description.name, componentStates(description, target));
                }
            }
        } catch (RuntimeException e) {
            // Usages added before the failure are kept. The remaining components are not
            // inspected.
            LOGGER.debug("Unable to inspect Declarative Services components", e);
        }
    }

    /** Whether a component is configured by the target PID or factory PID. */
    private static boolean takesTarget(String[] configurationPids, Target target) {
        if (configurationPids == null) {
            return false;
        }
        for (String configurationPid : configurationPids) {
            // A null target pid or factoryPid never matches, since equals(null) is false.
            if (configurationPid != null
                    && (configurationPid.equals(target.pid) || configurationPid.equals(target.factoryPid))) {
                return true;
            }
        }
        return false;
    }

    private List<String> componentStates(ComponentDescriptionDTO description, Target target) {
        // A disabled component has no configurations to report, so DISABLED stands alone.
        if (!serviceComponentRuntime.isComponentEnabled(description)) {
            return List.of(STATE_DISABLED);
        }
        Collection<ComponentConfigurationDTO> configurations = serviceComponentRuntime.getComponentConfigurationDTOs(description);
        if (configurations == null) {
            return List.of();
        }
        Set<String> instancePids = new LinkedHashSet<>();
        // With no deployed instance this set stays empty, and a factory target then gets no
        // states.
        if (target.factoryPid != null) {
            target.configurations.forEach(configuration -> instancePids.add(configuration.pid));
        }
        // TreeSet keeps the states sorted and each listed once.
        Set<String> states = new TreeSet<>();
        Set<String> instanceStates = new TreeSet<>();
        for (ComponentConfigurationDTO configuration : configurations) {
            String state = stateName(configuration.state);
            states.add(state);
            if (servicePids(configuration).stream().anyMatch(instancePids::contains)) {
                instanceStates.add(state);
            }
        }
        // On a factory configuration, the instances it feeds say more than
        // every other instance of the same component.
        return new ArrayList<>(target.factoryPid != null ? instanceStates : states);
    }

    /** service.pid of a configuration, scalar or list, depending on the properties. */
    private static Collection<String> servicePids(ComponentConfigurationDTO configuration) {
        // Several configuration PIDs give a list or an array. Other value types yield nothing.
        Object value = configuration.properties == null ? null : configuration.properties.get("service.pid");
        return toStrings(value);
    }

    /**
     * Values outside the five listed states map to UNKNOWN.
     */
    static String stateName(int state) {
        switch (state) {
            case ComponentConfigurationDTO.SATISFIED:
                return "SATISFIED";
            case ComponentConfigurationDTO.ACTIVE:
                return "ACTIVE";
            case ComponentConfigurationDTO.UNSATISFIED_REFERENCE:
                return "UNSATISFIED_REFERENCE";
            case ComponentConfigurationDTO.UNSATISFIED_CONFIGURATION:
                return "UNSATISFIED_CONFIGURATION";
            case ComponentConfigurationDTO.FAILED_ACTIVATION:
                return "FAILED_ACTIVATION";
            default:
                return "UNKNOWN";
        }
    }

    private void collectManagedServices(Target target, Map<Long, Map<String, Object>> byBundle) {
        // A Target from resolveTarget has only one of these set, so at most one lookup runs.
        if (target.pid != null) {
            collectServices(ManagedService.class.getName(), target.pid, MANAGED_SERVICE, byBundle);
        }
        if (target.factoryPid != null) {
            collectServices(ManagedServiceFactory.class.getName(), target.factoryPid, MANAGED_SERVICE_FACTORY, byBundle);
        }
    }

    private void collectServices(String className, String pid, String kind, Map<Long, Map<String, Object>> byBundle) {
        try {
            // Also returns services this bundle could not cast to the class. The result is null
            // when none match.
            ServiceReference<?>[] references = context.getAllServiceReferences(className,
                    "(service.pid=" + escapeFilterValue(pid) + ")");
            if (references == null) {
                return;
            }
            for (ServiceReference<?> reference : references) {
                Bundle bundle = reference.getBundle();
                if (bundle != null) {
                    addUsage(byBundle, bundle, kind, pid, null);
                }
            }
        } catch (Exception e) {
            // InvalidSyntaxException also lands here. The lookup then just reports fewer bundles.
            LOGGER.debug("Unable to inspect {} registrations for {}", className, pid, e);
        }
    }

    private void collectMetatype(Target target, Bundle[] bundles, Map<Long, Map<String, Object>> byBundle) {
        if (metaTypeService == null || bundles == null) {
            return;
        }
        for (Bundle bundle : bundles) {
            // Skips UNINSTALLED, INSTALLED and RESOLVED bundles. Only STARTING, STOPPING and
            // ACTIVE ones are asked.
            if (bundle == null || bundle.getState() < Bundle.STARTING) {
                continue;
            }
            try {
                MetaTypeInformation information = metaTypeService.getMetaTypeInformation(bundle);
                if (information == null) {
                    continue;
                }
                if (target.pid != null && contains(information.getPids(), target.pid)) {
                    addUsage(byBundle, bundle, METATYPE, target.pid, null);
                }
                // A factory PID declared among the plain PIDs counts as well.
                if (target.factoryPid != null
                        && (contains(information.getFactoryPids(), target.factoryPid)
                        || contains(information.getPids(), target.factoryPid))) {
                    addUsage(byBundle, bundle, METATYPE, target.factoryPid, null);
                }
            } catch (RuntimeException e) {
                LOGGER.debug("Unable to inspect metatype information for bundle {}", bundle.getSymbolicName(), e);
            }
        }
    }

    /** Lists the configurations matching an LDAP filter, empty when none match or the lookup fails. */
    private List<Loaded> listConfigurations(String filter) {
        if (configurationAdmin == null) {
            return List.of();
        }
        try {
            // ConfigurationAdmin returns null, not an empty array, when nothing matches.
            Configuration[] configurations = configurationAdmin.listConfigurations(filter);
            if (configurations == null) {
                return List.of();
            }
            List<Loaded> loaded = new ArrayList<>();
            for (Configuration configuration : configurations) {
                Loaded read = Loaded.read(configuration);
                if (read != null) {
                    loaded.add(read);
                }
            }
            return loaded;
        } catch (Exception e) {
            // An invalid filter or a storage error is treated as no match.
            LOGGER.debug("Unable to list configurations matching {}", filter, e);
            return List.of();
        }
    }

    private static void addUsage(Map<Long, Map<String, Object>> byBundle, Bundle bundle,
                                 String kind, String detail, List<String> states) {
        // The bundle details are captured when its first usage is added.
        Map<String, Object> entry = byBundle.computeIfAbsent(bundle.getBundleId(), id -> {
            Map<String, Object> created = new LinkedHashMap<>();
            created.put("symbolicName", bundle.getSymbolicName());
            created.put("name", bundleName(bundle));
            created.put("version", String.valueOf(bundle.getVersion()));
            created.put("usages", new ArrayList<Map<String, Object>>());
            return created;
        });
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> usages = (List<Map<String, Object>>) entry.get("usages");
        // Duplicates are judged on kind plus detail. String.valueOf makes two null details equal.
        boolean known = usages.stream().anyMatch(usage ->
                kind.equals(usage.get("kind")) && String.valueOf(detail).equals(String.valueOf(usage.get("detail"))));
        if (!known) {
            Map<String, Object> usage = new LinkedHashMap<>();
            usage.put("kind", kind);
            usage.put("detail", detail);
            // A null states becomes an empty list, so every usage carries a list.
            usage.put("states", states == null ? List.of() : states);
            usages.add(usage);
        }
    }

    private static String bundleName(Bundle bundle) {
        String name = bundle.getHeaders() == null ? null : bundle.getHeaders().get(Constants.BUNDLE_NAME);
        // Falls back to the symbolic name when Bundle-Name is absent or blank.
        return name == null || name.isBlank() ? bundle.getSymbolicName() : name;
    }

    private static boolean contains(String[] values, String value) {
        return values != null && Arrays.asList(values).contains(value);
    }

    /**
     * Non-string elements of a collection are dropped. Any other type gives an empty list.
     */
    private static Collection<String> toStrings(Object value) {
        List<String> strings = new ArrayList<>();
        if (value instanceof String) {
            strings.add((String) value);
        } else if (value instanceof String[]) {
            strings.addAll(Arrays.asList((String[]) value));
        } else if (value instanceof Collection<?>) {
            ((Collection<?>) value).stream()
                    .filter(String.class::isInstance)
                    .map(String.class::cast)
                    .forEach(strings::add);
        }
        return strings;
    }

    /** Escapes a value embedded in an LDAP filter. */
    static String escapeFilterValue(String value) {
        // Escapes the LDAP filter specials so the value matches literally: a*b(c) becomes
        // a\*b\(c\). A null value throws.
        StringBuilder escaped = new StringBuilder(value.length());
        for (char character : value.toCharArray()) {
            if (character == '\\' || character == '*' || character == '(' || character == ')') {
                escaped.append('\\');
            }
            escaped.append(character);
        }
        return escaped.toString();
    }
}

package org.selveno.modules.osgiconfigmanager.admin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.metatype.MetaTypeInformation;
import org.osgi.service.metatype.MetaTypeService;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.usermanager.SelvenoUser;

/**
 * The OSGi configurations manager over the host's configuration folder (the {@code felix.fileinstall.dir} that
 * Felix FileInstall makes configurations of), and its admin endpoint at {@code /modules/osgiconfig}, for the root
 * user only:
 * <ul>
 *   <li>{@code POST /export} {@code {files: [names], password}}: the files sealed into one archive;</li>
 *   <li>{@code POST /preview} {@code {archive, password}}: what importing each file of an archive would do;</li>
 *   <li>{@code POST /import} {@code {archive, password, files: [names]}}: the chosen files written here, each
 *       secret re-sealed with this instance's key;</li>
 *   <li>{@code GET /usage?file=name}: the bundles using the configuration of a file.</li>
 * </ul>
 * The manager's own configuration ({@value #PID}) holds this instance's key, {@code instanceKey}.
 */
@Component(service = {OsgiConfigService.class, Servlet.class}, configurationPid = OsgiConfigService.PID,
        property = "alias=/osgiconfig")
public class OsgiConfigService extends HttpServlet {

    static final String PID = "org.selveno.modules.osgiconfigmanager";

    private static final Pattern SAFE_NAME = Pattern.compile("[\\w.~-]{1,255}");
    private static final Pattern CONFIG_FILE = Pattern.compile(".+\\.(cfg|yml)(\\.disabled)?",
            Pattern.CASE_INSENSITIVE);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Reference
    private ConfigurationAdmin configurationAdmin;
    @Reference
    private ServiceComponentRuntime serviceComponentRuntime;
    @Reference
    private MetaTypeService metaTypeService;

    private BundleContext bundleContext;
    private Path configDirectory;
    private ConfigurationUsageLookup usageLookup;
    private final ConfigArchive archive = new ConfigArchive(this);

    @Activate
    @Modified
    void activate(BundleContext context, Map<String, Object> properties) throws IOException {
        bundleContext = context;
        configDirectory = Files.createDirectories(Paths.get(context.getProperty("felix.fileinstall.dir")))
                .toAbsolutePath().normalize();
        usageLookup = new ConfigurationUsageLookup(context, configurationAdmin, serviceComponentRuntime,
                metaTypeService);
        Object instanceKey = properties.get("instanceKey");
        CryptoEngine.useKey(instanceKey == null ? null : instanceKey.toString());
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SelvenoUser user = JCRSessionFactory.getInstance().getCurrentUser();
        if (user == null || !"root".equals(user.getUsername())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "The configurations are managed by root only");
            return;
        }
        String operation = request.getMethod() + " " + request.getPathInfo();
        Object result;
        try {
            if ("GET /usage".equals(operation)) {
                result = findBundleUsage(request.getParameter("file"), true);
            } else if (operation.startsWith("POST /")) {
                Map<?, ?> body = MAPPER.readValue(request.getInputStream(), Map.class);
                char[] password = body.get("password") == null ? null : body.get("password").toString().toCharArray();
                List<String> files = body.get("files") instanceof List ? stringsOf((List<?>) body.get("files")) : null;
                String archiveText = body.get("archive") == null ? null : body.get("archive").toString();
                try {
                    switch (operation) {
                        case "POST /export":
                            result = archive.export(files, password, true);
                            break;
                        case "POST /preview":
                            result = archive.preview(archiveText, password, true);
                            break;
                        case "POST /import":
                            result = archive.importFiles(archiveText, password, files, true);
                            break;
                        default:
                            result = null;
                    }
                } finally {
                    if (password != null) {
                        Arrays.fill(password, '\0');
                    }
                }
            } else {
                result = null;
            }
        } catch (IOException e) {
            int status = e instanceof ConfigAccessDeniedException ? HttpServletResponse.SC_FORBIDDEN
                    : e instanceof ConfigNotFoundException ? HttpServletResponse.SC_NOT_FOUND
                    : HttpServletResponse.SC_BAD_REQUEST;
            result = Map.of("error", e instanceof ConfigArchiveCodec.ArchiveException ? e.getMessage()
                    : ConfigArchive.clientMessage(e));
            response.setStatus(status);
        }
        if (result == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(MAPPER.writeValueAsBytes(result));
    }

    private static List<String> stringsOf(List<?> values) {
        List<String> strings = new ArrayList<>();
        values.forEach(value -> strings.add(String.valueOf(value)));
        return strings;
    }

    /** The name, trimmed, when it is a plain file name of the configuration folder. */
    String validateFilename(String name) throws IOException {
        String trimmed = name == null ? "" : name.trim();
        if (!SAFE_NAME.matcher(trimmed).matches() || trimmed.startsWith(".") || trimmed.contains("..")) {
            throw new IOException("Invalid file name");
        }
        return trimmed;
    }

    /** Whether the user may read and write the file: root, on a configuration file ({@code .cfg}, {@code .yml}). */
    boolean isFilenameAllowed(String name, boolean isRootUser) {
        return isRootUser && CONFIG_FILE.matcher(name).matches();
    }

    void ensureArchiveFileAllowed(String name, boolean isRootUser, String verb) throws ConfigAccessDeniedException {
        if (!isFilenameAllowed(name, isRootUser)) {
            throw new ConfigAccessDeniedException(verb + " denied: " + name);
        }
    }

    Path resolveConfigPath(String name) throws IOException {
        return configDirectory.resolve(validateFilename(name));
    }

    /** The configuration files the user may see, as {@code {name}}. */
    List<Map<String, Object>> listFiles(boolean isRootUser) throws IOException {
        List<Map<String, Object>> files = new ArrayList<>();
        try (Stream<Path> paths = Files.list(configDirectory)) {
            paths.filter(Files::isRegularFile).map(path -> path.getFileName().toString())
                    .filter(name -> isFilenameAllowed(name, isRootUser)).sorted()
                    .forEach(name -> files.add(Map.of("name", name)));
        }
        return files;
    }

    /** The bundles using the configuration of an existing file (see {@link ConfigurationUsageLookup}). */
    List<Map<String, Object>> findBundleUsage(String name, boolean isRootUser) throws IOException {
        String safeName = validateFilename(name);
        ensureArchiveFileAllowed(safeName, isRootUser, "Usage lookup");
        if (!Files.exists(resolveConfigPath(safeName))) {
            throw new ConfigNotFoundException("File not found: " + safeName);
        }
        return bundleUsageOfName(safeName, isRootUser);
    }

    /** The bundles using the configuration a file of that name holds or would hold, whether or not it exists. */
    List<Map<String, Object>> bundleUsageOfName(String name, boolean isRootUser) throws IOException {
        String safeName = validateFilename(name);
        ensureArchiveFileAllowed(safeName, isRootUser, "Usage lookup");
        return usageLookup.find(safeName, ConfigFileFilter.configurationStem(safeName));
    }

    BundleContext getBundleContext() {
        return bundleContext;
    }

    /** The metatype describing the PID or factory PID of a file, or {@code null}. */
    ObjectClassDefinition metatypeForFile(String name) {
        ConfigurationUsageLookup.Target target = usageLookup.resolveTarget(name,
                ConfigFileFilter.configurationStem(name));
        String pid = target.pid != null ? target.pid : target.factoryPid;
        for (Bundle bundle : bundleContext.getBundles()) {
            MetaTypeInformation information = metaTypeService.getMetaTypeInformation(bundle);
            if (information != null && (Arrays.asList(information.getPids()).contains(pid)
                    || Arrays.asList(information.getFactoryPids()).contains(pid))) {
                return information.getObjectClassDefinition(pid, null);
            }
        }
        return null;
    }

    /** Writes the file's {@code rawContent}; FileInstall then updates its configuration. */
    void saveFile(String name, Map<String, Object> fields, boolean isRootUser) throws IOException {
        String safeName = validateFilename(name);
        ensureArchiveFileAllowed(safeName, isRootUser, "Save");
        Files.writeString(resolveConfigPath(safeName), String.valueOf(fields.get("rawContent")),
                StandardCharsets.UTF_8);
    }
}

/* Stand-in of the platform: the node types registered in the content repository. */
package org.selveno.services.content.nodetypes;

import org.springframework.core.io.Resource;
import org.apache.jackrabbit.commons.cnd.ParseException;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import javax.jcr.nodetype.NodeType;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.List;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.io.Reader;
import java.io.InputStreamReader;
import java.io.IOException;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.Node;
import java.util.Set;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;

public class NodeTypeRegistry {

    private static final NodeTypeRegistry INSTANCE = new NodeTypeRegistry();
    private JCRSessionWrapper typesSession;

    public static NodeTypeRegistry getInstance() {
        return INSTANCE;
    }

    public boolean hasNodeType(String name) {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(
                    (JCRSessionWrapper session) -> session.getWorkspace().getNodeTypeManager().hasNodeType(name));
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The registered node type of that name (read in a session that stays open, as the type keeps using it). */
    public synchronized ExtendedNodeType getNodeType(String name) throws NoSuchNodeTypeException {
        try {
            if (typesSession == null) {
                typesSession = JCRSessionFactory.getInstance().login(null, "default", null);
            }
            return (ExtendedNodeType) typesSession.getWorkspace().getNodeTypeManager().getNodeType(name);
        } catch (NoSuchNodeTypeException e) {
            throw e;
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The registered node type of that name; the stand-in's node types all come from the CND of the repository. */
    public ExtendedNodeType getNodeType(String name, boolean checkPermissions) throws NoSuchNodeTypeException {
        return getNodeType(name);
    }

    private static final Pattern TYPE = Pattern.compile("^\\s*\\[([^\\]]+)\\]");
    private static final Pattern I18N_PROPERTY = Pattern.compile("^(\\s*-\\s*(\\S+)\\s*\\(.*)\\s+i18n\\b(.*)$");
    private final Map<String, Set<String>> i18nProperties = new ConcurrentHashMap<>();

    /**
     * The CND as the repository reads it: the platform's property attribute i18n (the value is kept per language, in
     * the node's translations) is noted here and left out.
     */
    public String readI18nProperties(String cnd) {
        StringBuilder out = new StringBuilder();
        String type = null;
        for (String line : cnd.split("\n", -1)) {
            Matcher typeLine = TYPE.matcher(line);
            Matcher property = I18N_PROPERTY.matcher(line);
            if (typeLine.find()) {
                type = typeLine.group(1).trim();
            } else if (type != null && property.matches()) {
                i18nProperties.computeIfAbsent(type, key -> new HashSet<>()).add(property.group(2));
                line = property.group(1) + property.group(3);
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }

    /** Whether a type of the node declares the property i18n. */
    public boolean isInternationalized(Node node, String property) throws RepositoryException {
        for (Map.Entry<String, Set<String>> type : i18nProperties.entrySet()) {
            if (type.getValue().contains(property) && node.isNodeType(type.getKey())) {
                return true;
            }
        }
        return false;
    }

    private final Map<String, List<String>> typesBySystemId = new ConcurrentHashMap<>();

    /** Registers the node types of the CND files for the module (systemId). */
    public void addDefinitionsFile(List<? extends Resource> files, String systemId) throws IOException, RepositoryException {
        List<String> names = typesBySystemId.computeIfAbsent(systemId, key -> new ArrayList<>());
        for (Resource file : files) {
            try (Reader reader = new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8)) {
                JCRTemplate.getInstance().doExecuteWithSystemSession((JCRSessionWrapper session) -> {
                    try {
                        for (NodeType type : CndImporter.registerNodeTypes(reader, session, true)) {
                            names.add(type.getName());
                        }
                    } catch (ParseException | IOException e) {
                        throw new RepositoryException("Cannot read " + file, e);
                    }
                    return null;
                });
            }
        }
    }

    /** Unregisters the node types that addDefinitionsFile registered for the module. */
    public void unregisterNodeTypes(String systemId) throws RepositoryException {
        List<String> names = typesBySystemId.remove(systemId);
        if (names != null && !names.isEmpty()) {
            JCRTemplate.getInstance().doExecuteWithSystemSession((JCRSessionWrapper session) -> {
                session.getWorkspace().getNodeTypeManager().unregisterNodeTypes(names.toArray(new String[0]));
                return null;
            });
        }
    }
}

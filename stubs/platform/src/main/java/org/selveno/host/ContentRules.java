/*
 * Stand-in of the platform: the content rules. The modules' rules (META-INF/rules/*.drl) form one Drools knowledge
 * base; after each save in the default workspace, the nodes it added, and the files whose content it replaced, are
 * handed to the rules as AddedNodeFact (a moved node once, as MovedNodeFact), in a system session on behalf of the
 * user who saved, saved once the rules have run; each other property that a save set is a ChangedPropertyFact. A node
 * removed from the live workspace that the default workspace keeps and live no longer holds (an unpublished node, not
 * one that a publication reordered or moved there) is handed as UnpublishedNodeFact; the nodes that a publication adds
 * to the live workspace, or whose properties it sets there, are handed as PublishedNodeFact, in a live system session.
 * A rule's global is the module bean of the same name.
 */
package org.selveno.host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.ItemNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import org.kie.api.KieBase;
import org.kie.api.definition.KiePackage;
import org.kie.api.definition.rule.Global;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.StatelessKieSession;
import org.kie.internal.utils.KieHelper;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.rules.AddedNodeFact;
import org.selveno.services.content.rules.ChangedPropertyFact;
import org.selveno.services.content.rules.MovedNodeFact;
import org.selveno.services.content.rules.PublishedNodeFact;
import org.selveno.services.content.rules.UnpublishedNodeFact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

final class ContentRules implements EventListener {

    private static final Logger logger = LoggerFactory.getLogger(ContentRules.class);

    private final KieBase rules;
    private final String workspace;

    private ContentRules(KieBase rules, String workspace) {
        this.rules = rules;
        this.workspace = workspace;
    }

    /** Compiles the modules' rules and listens to the session's workspace; does nothing when no module has rules. */
    static void start(Session listening) throws Exception {
        KieHelper helper = new KieHelper();
        Resource[] files = new PathMatchingResourcePatternResolver().getResources("classpath*:META-INF/rules/*.drl");
        for (Resource file : files) {
            helper.addContent(new String(file.getInputStream().readAllBytes(), StandardCharsets.UTF_8),
                    ResourceType.DRL);
        }
        if (files.length > 0) {
            KieBase rules = helper.build();
            ContentRules contentRules = new ContentRules(rules, "default");
            listening.getWorkspace().getObservationManager().addEventListener(contentRules,
                    Event.NODE_ADDED | Event.NODE_MOVED | Event.PROPERTY_CHANGED | Event.PROPERTY_ADDED, "/", true, null, null,
                    false);
            Session live = listening.getRepository().login(new SimpleCredentials("admin", "admin".toCharArray()), "live");
            live.getWorkspace().getObservationManager().addEventListener(contentRules, Event.NODE_REMOVED, "/",
                    true, null, null, false);
            live.getWorkspace().getObservationManager().addEventListener(new ContentRules(rules, "live"), Event.NODE_ADDED
                    | Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED, "/", true, null, null, false);
        }
    }

    @Override
    public void onEvent(EventIterator events) {
        try {
            List<Event> saved = new ArrayList<>();
            events.forEachRemaining(event -> saved.add((Event) event));
            // a move also reports the node as added and removed: the rules see it moved only
            List<String> moved = new ArrayList<>();
            for (Event event : saved) {
                if (event.getType() == Event.NODE_MOVED) {
                    moved.add(event.getPath());
                }
            }
            String user = saved.isEmpty() || "admin".equals(saved.get(0).getUserID()) ? null
                    : saved.get(0).getUserID();
            JCRTemplate.getInstance().doExecuteWithSystemSession(user, workspace, session -> {
                List<Object> facts = new ArrayList<>();
                Set<String> published = new HashSet<>();
                for (Event event : saved) {
                    String path = event.getPath();
                    if ("live".equals(workspace)) {
                        path = event.getType() == Event.NODE_ADDED ? path : path.substring(0, Math.max(path.lastIndexOf('/'), 1));
                        if (session.nodeExists(path) && published.add(path)) {
                            facts.add(new PublishedNodeFact(session.getNode(path)));
                        }
                        continue;
                    }
                    if (event.getType() == Event.NODE_REMOVED) {
                        // a node that a publication reorders or moves in live is reported removed too
                        if (session.nodeExists(path) && !inLive(event.getIdentifier())) {
                            facts.add(new UnpublishedNodeFact(session.getNode(path)));
                        }
                        continue;
                    }
                    if (event.getType() == Event.NODE_MOVED) {
                        if (session.nodeExists(path)) {
                            facts.add(new MovedNodeFact(session.getNode(path), (String) event.getInfo()
                                    .get("srcAbsPath")));
                        }
                        continue;
                    }
                    if (moved.contains(path)) {
                        continue;
                    }
                    String parent = path.substring(0, Math.max(path.lastIndexOf('/'), 1));
                    if (event.getType() != Event.NODE_ADDED && !path.endsWith("/jcr:content/jcr:data")) {
                        if (session.nodeExists(parent)) {
                            facts.add(new ChangedPropertyFact(session.getNode(parent), path.substring(path.lastIndexOf('/') + 1)));
                        }
                        continue;
                    }
                    if (event.getType() == Event.PROPERTY_CHANGED) {
                        path = path.endsWith("/jcr:content/jcr:data") ? path.substring(0,
                                path.length() - "/jcr:content/jcr:data".length()) : "";
                    }
                    if (!path.isEmpty() && session.nodeExists(path)) {
                        facts.add(new AddedNodeFact(session.getNode(path)));
                    }
                }
                if (!facts.isEmpty()) {
                    StatelessKieSession rulesSession = rules.newStatelessKieSession();
                    for (KiePackage rulesPackage : rules.getKiePackages()) {
                        for (Global global : rulesPackage.getGlobalVariables()) {
                            rulesSession.setGlobal(global.getName(),
                                    SpringContextSingleton.getBeanInModulesContext(global.getName()));
                        }
                    }
                    rulesSession.execute(facts);
                    session.save();
                }
                return null;
            });
        } catch (RepositoryException | RuntimeException e) {
            logger.error("Rules failed on added content", e);
        }
    }

    /** Whether the live workspace holds the node of the identifier. */
    private static boolean inLive(String identifier) throws RepositoryException {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", live -> {
            try {
                return live.getNodeByIdentifier(identifier) != null;
            } catch (ItemNotFoundException e) {
                return false;
            }
        });
    }
}

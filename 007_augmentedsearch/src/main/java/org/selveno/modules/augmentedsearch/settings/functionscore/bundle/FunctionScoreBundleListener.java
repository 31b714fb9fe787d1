/*
 * Keeps function scores shipped by other modules in step with those modules' lifecycle, on the
 * processing server only. An OSGi component registers itself as a bundle listener on activation.
 * When Augmented Search itself, or a module that depends on it, starts, its bundled JSON file is
 * read into FunctionScore entries. Each entry that parses as an Elasticsearch function score is
 * written under the settings node and into FunctionScoreConfig's in-memory map. When a bundle
 * stops and memory holds a score id starting with its symbolic name, the ids from its file are
 * removed from both stores.
 */
package org.selveno.modules.augmentedsearch.settings.functionscore.bundle;

import static org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScoreConstants.FUNCTION_SCORES;
import static org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScoreConstants.FUNCTION_SCORE_TYPE;
import static org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScoreConstants.SETTINGS_AUGMENTED_SEARCH_SETTINGS_PATH;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.selveno.api.templates.SelvenoTemplateManagerService;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScore;
import org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScoreConfig;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.settings.SettingsBean;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = FunctionScoreBundleListener.class, immediate = true)
public class FunctionScoreBundleListener implements BundleListener {

    private static final Logger logger = LoggerFactory.getLogger(FunctionScoreBundleListener.class);

    /**
     * Path of the resource read from each module bundle; its top-level JSON object maps score
     * names to function score bodies.
     */
    private static final String CONFIG_FILE_LOCATION = "/META-INF/augmented-search-score-functions.json";

    private SelvenoTemplateManagerService selvenoTemplateManagerService;
    private SettingsBean settingsBean;
    private BundleContext bundleContext;
    /**
     * This component's own bundle; isSelvenoModuleThatIsASOrDependsOnAS matches dependency ids
     * against its symbolic name.
     */
    private Bundle bundle;

    @Activate
    public void activate(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        // The listener must be registered only after the bundle field is set, because
        // bundleChanged reaches the dependency check, which reads it.
        bundle = this.bundleContext.getBundle();
        this.bundleContext.addBundleListener(this);
        // bundleChanged reads settingsBean on every event, so it is set here during activation.
        settingsBean = SettingsBean.getInstance();
    }

    @Deactivate
    public void deactivate() {
        bundleContext.removeBundleListener(this);
    }

    @Reference(service = SelvenoTemplateManagerService.class)
    private void setTemplateManager(SelvenoTemplateManagerService service) {
        this.selvenoTemplateManagerService = service;
    }

    @Override
    public void bundleChanged(BundleEvent bundleEvent) {
        // Only the processing server writes scores to the JCR or memory; other servers ignore
        // every bundle event.
        if (!settingsBean.isProcessingServer()) {
            return;
        }
        Bundle bundle = bundleEvent.getBundle();
        boolean shouldHandleEvent = isSelvenoModuleThatIsASOrDependsOnAS(bundle);
        if (shouldHandleEvent) {
            if (bundleEvent.getType() == BundleEvent.STARTED) {
                handleBundleStart(bundle);
            }
        }
        // The stop path does not use the dependency check. It proceeds when any in-memory id
        // starts with the symbolic name, so a bundle whose name is a prefix of another's also
        // passes. handleBundleStop then removes only ids built from this bundle's own file.
        if (scoreFunctionForBundleExists(bundle.getSymbolicName())) {
            if(bundleEvent.getType() == BundleEvent.STOPPED) {
                handleBundleStop(bundle);
            }
        }
    }

    private void handleBundleStart(Bundle bundle) {
        List<FunctionScore> fcn = getScoreFunctions(bundle);
        // Returns when the bundle has no score file or its file could not be read or parsed.
        if (fcn.isEmpty()) {
            return;
        }
        try {
            JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                JCRNodeWrapper ass = session.getNode(SETTINGS_AUGMENTED_SEARCH_SETTINGS_PATH);
                JCRNodeWrapper functionScores;
                if (!ass.hasNode(FUNCTION_SCORES)) {
                    functionScores = ass.addNode(FUNCTION_SCORES);
                } else {
                    functionScores = ass.getNode(FUNCTION_SCORES);
                }

                for (FunctionScore fscore: fcn) {
                    FunctionScoreQueryBuilder json = null;
                    // A null result means the JSON failed to parse; any exception is also caught
                    // so that one bad entry skips only itself.
                    try {
                        json = FunctionScoreConfig.convertStringToFunctionScoreBuilder(fscore.getJsonStr());
                    } catch (Exception e) {
                        logger.error(String.format("Bundle %s contains invalid function score %s, it will be skipped. It failed to parse.", bundle.getSymbolicName(), fscore.getId()));
                        continue;
                    }

                    if (json == null) {
                        logger.error(String.format("Bundle %s contains invalid function score %s, it will be skipped.", bundle.getSymbolicName(), fscore.getId()));
                        continue;
                    }

                    // An existing node with the same id is removed first, so a restarted bundle
                    // replaces its previous definition.
                    if (functionScores.hasNode(fscore.getId())) {
                        JCRNodeWrapper fs = functionScores.getNode(fscore.getId());
                        fs.remove();
                    }

                    // Persist function score to the JCR and add it to memory
                    JCRNodeWrapper fs = functionScores.addNode(fscore.getId(), FUNCTION_SCORE_TYPE);
                    fs.setProperty("id", fscore.getId());
                    fs.setProperty("description", fscore.getDescription());
                    // The body is stored as a child file named "json";
                    // FunctionScoreConfig.loadFunctionScores later reads that same child back.
                    fs.uploadFile("json", IOUtils.toInputStream(fscore.getJsonStr(), StandardCharsets.UTF_8), "application/json");
                    FunctionScoreConfig.addFunctionScore(fscore);
                    // Saving after each score means scores already handled stay persisted if a
                    // later one throws a RepositoryException and ends the loop.
                    session.save();
                }
                return true;
            });
        } catch (RepositoryException e) {
            logger.error(String.format("Failed to handle score functions at the start of bundle %s", bundle.getSymbolicName()), e);
        }

    }

    private void handleBundleStop(Bundle bundle) {
        List<FunctionScore> fcn = getScoreFunctions(bundle);
        if (fcn.isEmpty()) {
            return;
        }
        try {
            JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                JCRNodeWrapper ass = session.getNode(SETTINGS_AUGMENTED_SEARCH_SETTINGS_PATH);
                // Without the container node nothing was persisted, so there is nothing to remove.
                if (!ass.hasNode(FUNCTION_SCORES)) {
                    return true;
                }
                JCRNodeWrapper functionScores = ass.getNode(FUNCTION_SCORES);
                for (FunctionScore fscore: fcn) {
                    // Memory is cleared only for ids that also have a JCR node; an id held only in
                    // memory stays.
                    if (functionScores.hasNode(fscore.getId())) {
                        JCRNodeWrapper fs = functionScores.getNode(fscore.getId());
                        fs.remove();
                        FunctionScoreConfig.removeFunctionScore(fscore.getId());
                        session.save();
                    }
                }
                return true;
            });
        } catch (RepositoryException e) {
            logger.error(String.format("Failed to handle score functions when bundle %s stopped", bundle.getSymbolicName()), e);
        }
    }

    private List<FunctionScore> getScoreFunctions(Bundle bundle) {
        URL functionScores = bundle.getResource(CONFIG_FILE_LOCATION);
        List<FunctionScore> fcns = new ArrayList<>();
        // getResource returns null when the bundle has no such file; openStream then throws the
        // NullPointerException caught below, and the list stays empty.
        try (InputStream in = functionScores.openStream()) {
            JSONObject json = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            JSONArray names = json.names();
            String bundleName = bundle.getSymbolicName();
            for (int i = 0; i < names.length(); i++) {
                // Each top-level key becomes one score, with its value serialized back to a string
                // as the body. For example, bundle "my-mod" with key "recency" gives id
                // "my-mod--recency".
                String name = names.getString(i);
                fcns.add(new FunctionScore(makeFSId(bundleName, name), String.format("This function score was added programmatically from bundle %s", bundleName), json.get(name).toString()));
            }
        } catch (IOException e) {
            logger.error("Failed to read score functions' json", e);
        } catch (JSONException e) {
            logger.error("Failed to parse score functions' json", e);
        } catch (NullPointerException e) {
            // Do nothing, the resource probably didn't exist.
        }
        return fcns;

    }

    /**
     * Returns true when the bundle's Bundle-Name header is "Augmented Search", or when the
     * template package found under that name lists this component's bundle as a dependency.
     */
    private boolean isSelvenoModuleThatIsASOrDependsOnAS(Bundle bundle) {
        if (!BundleUtils.isSelvenoModuleBundle(bundle)) {
            return false;
        }
        String name = (String) bundle.getHeaders().get(Constants.BUNDLE_NAME);
        if (name.equals("Augmented Search")) {
            return true;
        }
        // The lookup uses the Bundle-Name header value, not the symbolic name. A module with no
        // registered package is not handled.
        SelvenoTemplatesPackage pack = selvenoTemplateManagerService.getTemplatePackage(name);
        if (pack == null) {
            return false;
        }
        for(SelvenoTemplatesPackage dependency: pack.getDependencies()) {
            // this.bundle is the listener's own bundle, not the bundle passed in, which the
            // parameter name shadows.
            if (dependency.getId().equals(this.bundle.getSymbolicName())) {
                return true;
            }
        }
        return false;
    }

    private String makeFSId(String bundleName, String fsName) {
        // The "--" separator ties each id to its bundle; scoreFunctionForBundleExists relies on
        // this prefix.
        return bundleName + "--" + fsName;
    }

    private boolean scoreFunctionForBundleExists(String bundleSymbolicName) {
        // Copies the in-memory values and checks whether any id begins with the symbolic name.
        return FunctionScoreConfig.getFunctionScores().stream().anyMatch(fs -> fs.getId().startsWith(bundleSymbolicName));
    }

}

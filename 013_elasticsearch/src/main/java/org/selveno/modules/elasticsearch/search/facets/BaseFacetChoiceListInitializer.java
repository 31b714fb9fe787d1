package org.selveno.modules.elasticsearch.search.facets;

import java.util.Locale;

import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.services.content.nodetypes.initializers.ModuleChoiceListInitializer;
import org.selveno.services.templates.SelvenoModuleAware;
import org.selveno.utils.i18n.Messages;

/**
 * Base for facet choice lists. Labels are resolved through the module passed to setSelvenoModule, so
 * that call has to happen before getMessage is used.
 */
public abstract class BaseFacetChoiceListInitializer implements ModuleChoiceListInitializer, SelvenoModuleAware {

    private String key;
    private SelvenoTemplatesPackage module;

    public String getKey() {
        return key;
    }

    protected String getMessage(String key, Locale locale, String defaultValue) {
        return Messages.get(module, key, locale, defaultValue);
    }

    public void setSelvenoModule(SelvenoTemplatesPackage module) {
        this.module = module;
    }

    public void setKey(String key) {
        this.key = key;
    }
}

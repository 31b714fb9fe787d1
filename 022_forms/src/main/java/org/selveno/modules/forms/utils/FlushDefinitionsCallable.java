package org.selveno.modules.forms.utils;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.selveno.modules.forms.bundle.DefinitionService;

/**
 * The definitions flush, as a task that the cluster runs on each server.
 */
public class FlushDefinitionsCallable implements Callable<Boolean>, Serializable {

    @Override
    public Boolean call() throws Exception {
        DefinitionService.flush();
        return Boolean.TRUE;
    }
}

package org.selveno.modules.forms.utils;

import java.util.concurrent.Callable;

/**
 * Runs a task on every server of the cluster (the "clusterExecutor" bean, present when clustering is on).
 */
public interface Executor {

    void execute(Callable<?> task);
}

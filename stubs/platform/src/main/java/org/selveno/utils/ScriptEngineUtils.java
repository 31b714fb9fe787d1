/* Stand-in of the platform: finds a JSR-223 script engine by file extension. */
package org.selveno.utils;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class ScriptEngineUtils {

    private final ScriptEngineManager manager = new ScriptEngineManager();

    public ScriptEngine scriptEngine(String extension) {
        ScriptEngine engine = manager.getEngineByExtension(extension);
        if (engine == null) {
            throw new IllegalArgumentException("No script engine for ." + extension);
        }
        return engine;
    }
}

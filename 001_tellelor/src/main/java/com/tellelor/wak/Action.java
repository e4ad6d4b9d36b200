package com.tellelor.wak;

import javax.script.ScriptEngine;

/**
 * A request handled by the wak framework.
 */
public class Action {

    /**
     * Runs a script on the given engine and returns its value.
     */
    public static Object interpret(ScriptEngine engine, String script) throws Exception {
        return engine.eval(script);
    }
}

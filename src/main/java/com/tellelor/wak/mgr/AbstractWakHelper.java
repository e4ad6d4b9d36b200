package com.tellelor.wak.mgr;

import com.tellelor.dictionary.Dictionary;
import com.tellelor.util.Global;

/**
 * Base of the helpers configured by their own file, conf/&lt;class name&gt;.dic under
 * Global.RESOURCE_DIR: doReload() runs on first use and again after the file changes.
 */
public abstract class AbstractWakHelper {
    protected Dictionary configuration;
    private long loadedFileTime = -1;

    public Dictionary getConfig() throws Exception {
        if (configuration == null) {
            configuration = new Dictionary(Global.RESOURCE_DIR + "conf/" + getClass().getSimpleName() + ".dic");
        }
        return configuration;
    }

    /**
     * Reloads when the configuration file changed since the last reload, or when refreshDue().
     */
    public synchronized void update() throws Exception {
        long fileTime = getConfig().getLastFileTime();
        if (fileTime != loadedFileTime || refreshDue()) {
            doReload();
            loadedFileTime = fileTime;
        }
    }

    protected boolean refreshDue() {
        return false;
    }

    protected abstract void doReload() throws Exception;
}

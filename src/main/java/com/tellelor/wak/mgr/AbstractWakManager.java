package com.tellelor.wak.mgr;

import com.tellelor.dictionary.Dictionary;
import com.tellelor.wak.WakConfig;

/**
 * Base of the managers configured in wak.dic: doReload() runs on first use and again after the
 * file changes.
 */
public abstract class AbstractWakManager {
    private long loadedFileTime = -1;
    private boolean reloading = false;

    protected Dictionary getConfig() throws Exception {
        return WakConfig.getInstance().getConfig();
    }

    /**
     * Reloads when due. A call made while the reload runs (doReload using a getter) returns at
     * once; a failed reload is tried again on the next call.
     */
    protected synchronized void update() throws Exception {
        long fileTime = getConfig().getCurrentFileTime();
        if (reloading || fileTime == loadedFileTime) {
            return;
        }
        reloading = true;
        try {
            doReload();
            loadedFileTime = fileTime;
        } finally {
            reloading = false;
        }
    }

    protected abstract void doReload() throws Exception;
}

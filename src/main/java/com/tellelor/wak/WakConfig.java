package com.tellelor.wak;

import com.tellelor.dictionary.Dictionary;
import com.tellelor.util.Global;

import java.io.File;

/**
 * The application configuration, wak.dic under Global.RESOURCE_DIR (the dictionary reads the
 * file again whenever it changes).
 */
public class WakConfig {
    private static WakConfig instance;

    private Dictionary config;

    public static synchronized WakConfig getInstance() {
        if (instance == null) {
            instance = new WakConfig();
        }
        return instance;
    }

    public synchronized Dictionary getConfig() throws Exception {
        File file = new File(Global.RESOURCE_DIR + "wak.dic");
        if (config == null || !config.getSourceFile().equals(file)) {
            config = new Dictionary(file);
        }
        return config;
    }
}

/*
 * Builds one instance of each installer class listed under the ExtensionInstaller configuration
 * node and picks the default named by DefaultExtensionInstaller. doReload fills local variables
 * and assigns the fields only after the default is found, so a failed reload throws without
 * replacing the installers in use. The getters call update() first and then read those fields.
 */
package com.tellelor.wak.mgr;

import com.tellelor.dictionary.Configurable;
import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.Log;
import com.tellelor.util.ReflectionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Application level object that manages list of extension installer objects
 * that are declared in configuration file.
 */
public class ExtensionInstallerManager extends AbstractWakManager {
    private static final java.util.logging.Logger logger = Log.getLogger();

    private Map<String, ExtensionInstaller> extensionInstallers;
    private ExtensionInstaller defaultExtensionInstaller;

    private static ExtensionInstallerManager instance;

    @Override
    protected void doReload() throws Exception {
        // Keys are lower-cased node names, and getExtensionInstaller lower-cases its argument too,
        // so a node MyInstaller is found as myinstaller or MYINSTALLER.
        Map<String, ExtensionInstaller> extensionInstallers = new HashMap<>();

        DictionaryNode extensionInstallerListNode = getConfig().getChildIgnoreCase("ExtensionInstaller");
        if (extensionInstallerListNode != null) {
            for (DictionaryNode extensionInstallerNode : extensionInstallerListNode.getChildList()) {
                try {
                    Class<ExtensionInstaller> extensionInstallerClass = ReflectionUtil.loadClass(
                        extensionInstallerNode.getValue(), ExtensionInstaller.class);
                    // Class.newInstance needs an accessible no-argument constructor. One instance
                    // is created per reload and shared by every caller of the getters.
                    ExtensionInstaller extensionInstaller = extensionInstallerClass.newInstance();

                    if (extensionInstaller instanceof Configurable) {
                        ((Configurable)extensionInstaller).config(extensionInstallerNode);
                    }
                    extensionInstallers.put(extensionInstallerNode.getNodeName().toLowerCase(), extensionInstaller);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logger.log(Level.WARNING, "Creating ExtensionInstaller ''{0}'' failed, ExtensionInstaller ''{1}'' will be disabled",
                        new Object[] { extensionInstallerNode.getValue(), extensionInstallerNode.getNodeName() });
                }
            }
        }

        // An absent or empty default is fatal even when installers were loaded.
        String defaultExtensionInstallerName = getConfig().getString("DefaultExtensionInstaller");
        if (defaultExtensionInstallerName == null || defaultExtensionInstallerName.isEmpty()) {
            throw new Exception("Default extensionInstaller is not declared");
        }

        ExtensionInstaller defaultExtensionInstaller = extensionInstallers.get(defaultExtensionInstallerName.toLowerCase());
        if (defaultExtensionInstaller == null) {
            throw new Exception("ExtensionInstaller named '" + defaultExtensionInstallerName + "' is not declared");
        }

        this.extensionInstallers = extensionInstallers;
        this.defaultExtensionInstaller = defaultExtensionInstaller;
    }

    /**
     * Returns the field itself, the map built during the last successful reload.
     */
    public Map<String, ExtensionInstaller> getExtensionInstallers() throws Exception {
        update();
        return extensionInstallers;
    }

    public ExtensionInstaller getExtensionInstaller(String name) throws Exception {
        update();
        // name must be non-null; an unknown name returns null instead of throwing.
        return extensionInstallers.get(name.toLowerCase());
    }

    public ExtensionInstaller getDefaultExtensionInstaller() throws Exception {
        update();
        return defaultExtensionInstaller;
    }

    /**
     * Lazily creates the shared manager; synchronized so that concurrent first calls get one
     * object.
     */
    public synchronized static ExtensionInstallerManager getInstance() {
        if (instance == null) {
            instance = new ExtensionInstallerManager();
        }
        return instance;
    }

    public static void setInstance(ExtensionInstallerManager instance) {
        ExtensionInstallerManager.instance = instance;
    }
}

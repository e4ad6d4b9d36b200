/*
 * Reads the site's default language and skin from the Site node of wak.dic on each call, so
 * configuration reloads show up at once. The server-name forms look only in the matching domain
 * child and return null when none matches. Falling back to the site-wide value is left to the
 * caller.
 */
package com.tellelor.wak.mgr;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.wak.WakConfig;

/**
 * The site's default language and skin codes, from wak.dic:
 * <pre>
 * Site {
 *     Language = en          default of every domain
 *     Skin = default
 *     www.example.com {      default of one domain (server name)
 *         Language = fr
 *     }
 * }
 * </pre>
 */
public class ConfigurationHelper {
    private static ConfigurationHelper instance;

    public static synchronized ConfigurationHelper getInstance() {
        if (instance == null) {
            instance = new ConfigurationHelper();
        }
        return instance;
    }

    public String getSiteDefaultLanguage(String serverName) throws Exception {
        return getDomainValue(serverName, "Language");
    }

    public String getSiteDefaultLanguage() throws Exception {
        return getSiteValue("Language");
    }

    public String getSiteDefaultSkin(String serverName) throws Exception {
        return getDomainValue(serverName, "Skin");
    }

    public String getSiteDefaultSkin() throws Exception {
        return getSiteValue("Skin");
    }

    private String getSiteValue(String key) throws Exception {
        DictionaryNode site = WakConfig.getInstance().getConfig().getChildIgnoreCase("Site");
        return site == null ? null : site.getString(key);
    }

    private String getDomainValue(String serverName, String key) throws Exception {
        DictionaryNode site = WakConfig.getInstance().getConfig().getChildIgnoreCase("Site");
        if (site != null && serverName != null) {
            for (DictionaryNode domain : site.getChildList()) {
                // The first matching, non-empty child wins; its own value is returned even when it
                // lacks the key, with no fallback to the Site value here.
                if (serverName.equalsIgnoreCase(domain.getNodeName()) && !domain.isEmpty()) {
                    return domain.getString(key);
                }
            }
        }
        return null;
    }
}

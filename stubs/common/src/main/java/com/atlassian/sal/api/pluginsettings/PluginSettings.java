/* Stand-in for the host's SAL API (com.atlassian.sal.api): a store of plug-in settings. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}

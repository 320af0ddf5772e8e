/* Stand-in for the host's SAL API (com.atlassian.sal.api): hands out plug-in settings stores. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}

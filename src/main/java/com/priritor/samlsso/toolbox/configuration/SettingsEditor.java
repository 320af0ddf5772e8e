/*
 * Wraps the global plugin settings as a string key-value store and exports it as a service. Reads
 * go through get, which returns null for an absent key, a SettingsItem for a string value and an
 * exception for any other type. keyExists builds on get, and update and delete write through the
 * same settings object.
 */
package com.priritor.samlsso.toolbox.configuration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService(SettingsEditor.class)
@Component("settingsEditor")
public class SettingsEditor {
    private static final Logger logger = LoggerFactory.getLogger(SettingsEditor.class);
    private final PluginSettings pluginSettings;

    @Autowired
    public SettingsEditor(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        // Global settings are created once here and reused for every call.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    public SettingsItem get(String key) throws SettingsEditorException {
        Object valueObject = this.pluginSettings.get(key);
        if (valueObject == null) {
            return null;
        }
        if (valueObject instanceof String) {
            return new SettingsItem(key, (String) valueObject);
        } else {
            throw new SettingsEditorException("Value is no String but a " + valueObject.getClass().getName());
        }
    }

    /**
     * A value of the wrong type still counts as present: the error is logged and true is returned,
     * so callers see such a key as existing.
     */
    public boolean keyExists(String key) {
        try {
            SettingsItem ssoConfig = get(key);
            if (ssoConfig == null) {
                return false;
            }
            return true;
        } catch (SettingsEditorException e) {
            logger.error("Checking for key existance failed", e);
            return true;
        }
    }

    public void update(SettingsItem item) {
        this.pluginSettings.put(item.getKey(), item.getValue());
    }

    /**
     * Only the key is used, so callers can pass an item with a null value.
     */
    public void delete(SettingsItem item) {
        this.pluginSettings.remove(item.getKey());
    }
}

/*
 * Immutable key and value pair for one stored plug-in setting, both fixed at construction and read
 * back through getters.
 */
package com.priritor.samlsso.toolbox.configuration;

/**
 * One stored plug-in setting.
 */
public class SettingsItem {
    private final String key;
    private final String value;

    public SettingsItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

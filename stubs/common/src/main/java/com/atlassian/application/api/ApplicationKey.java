/* Stand-in for the host's application API (com.atlassian.application.api): the key of an installed application, e.g. jira-servicedesk. */
package com.atlassian.application.api;

/**
 * Keys compare by identity here; the real ApplicationKey compares by value.
 */
public final class ApplicationKey {
    private final String key;

    private ApplicationKey(String key) {
        this.key = key;
    }

    public static ApplicationKey valueOf(String key) {
        return new ApplicationKey(key);
    }

    public String value() {
        return key;
    }
}

/* Stand-in for the host's Jira API (com.atlassian.jira): the key of a project type, e.g. service_desk. */
package com.atlassian.jira.project.type;

/**
 * No equals: keys compare by identity, unlike Jira's, which compare key strings.
 */
public final class ProjectTypeKey {
    private final String key;

    public ProjectTypeKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

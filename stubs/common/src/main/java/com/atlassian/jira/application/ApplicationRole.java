/* Stand-in for the host's Jira API (com.atlassian.jira): an application role: the groups whose members may use the application. */
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;

import java.util.Set;

public interface ApplicationRole {
    ApplicationKey getKey();

    /** names of the groups giving access */
    Set<String> getGroups();
}

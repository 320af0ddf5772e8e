/* Stand-in for the host's Jira API (com.atlassian.jira): the application roles. */
package com.atlassian.jira.application;

import java.util.Set;

public interface ApplicationRoleManager {
    Set<ApplicationRole> getRoles();
}

/* Stand-in for the host's Jira API (com.atlassian.jira): the key Jira keeps for a username. */
package com.atlassian.jira.user;

public interface UserKeyService {
    String getKeyForUsername(String username);
}

/* Stand-in for the host's Jira API (com.atlassian.jira): a Jira user with its stable key. */
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();

    String getUsername();

    String getName();

    boolean isActive();
}

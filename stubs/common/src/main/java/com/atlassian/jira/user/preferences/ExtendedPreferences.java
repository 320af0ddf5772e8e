/* Stand-in for the host's Jira API (com.atlassian.jira): one user's preferences. */
package com.atlassian.jira.user.preferences;

import com.atlassian.core.AtlassianCoreException;

public interface ExtendedPreferences {
    boolean getBoolean(String key);

    void setBoolean(String key, boolean value) throws AtlassianCoreException;
}

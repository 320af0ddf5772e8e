/* Stand-in for the host's Confluence API (com.atlassian.confluence): the profile fields of users. */
package com.atlassian.confluence.user;

import java.util.List;

public interface UserDetailsManager {
    List<String> getProfileGroups();

    List<String> getProfileKeys(String group);

    String getStringProperty(ConfluenceUser user, String key);

    void setStringProperty(ConfluenceUser user, String key, String value);

    void removeProperty(ConfluenceUser user, String key);
}

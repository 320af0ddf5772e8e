/* Stand-in for the host's Confluence API (com.atlassian.confluence): finds Confluence users and their properties. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.opensymphony.module.propertyset.PropertySet;

public interface UserAccessor {
    ConfluenceUser getUserByName(String name);

    ConfluenceUser getExistingUserByKey(UserKey key);

    PropertySet getPropertySet(ConfluenceUser user);
}

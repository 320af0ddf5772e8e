/* Stand-in for the host's Bamboo API (com.atlassian.bamboo): finds Bamboo users and their properties. */
package com.atlassian.bamboo.user;

import com.atlassian.user.User;
import com.opensymphony.module.propertyset.PropertySet;

public interface BambooUserManager {
    User getUser(String username);

    PropertySet getPropertySet(User user);
}

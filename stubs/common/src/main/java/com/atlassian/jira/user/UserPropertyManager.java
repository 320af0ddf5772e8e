/* Stand-in for the host's Jira API (com.atlassian.jira): the property set of each user. */
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

public interface UserPropertyManager {
    PropertySet getPropertySet(ApplicationUser user);
}

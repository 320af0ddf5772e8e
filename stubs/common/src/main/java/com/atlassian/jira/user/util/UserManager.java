/* Stand-in for the host's Jira API (com.atlassian.jira): finds Jira users by name, key and directory. */
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface UserManager {
    ApplicationUser getUserByName(String userName);

    ApplicationUser getUserByKey(String userKey);

    ApplicationUser findUserInDirectory(String userName, Long directoryId);

    Collection<ApplicationUser> getAllUsers();
}

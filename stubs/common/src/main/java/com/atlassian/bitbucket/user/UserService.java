/* Stand-in for the host's Bitbucket API (com.atlassian.bitbucket): finds users and groups. */
package com.atlassian.bitbucket.user;

public interface UserService {
    ApplicationUser getUserById(int id, boolean inactive);

    ApplicationUser getUserByName(String username);

    ApplicationUser getUserByName(String username, boolean inactive);

    boolean isUserInGroup(String username, String group);

    boolean existsGroup(String group);
}

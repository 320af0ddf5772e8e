/* Stand-in for the host's SAL API (com.atlassian.sal.api): the user of a request and the users' admin rights. */
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    UserProfile getRemoteUser(HttpServletRequest request);

    boolean isSystemAdmin(UserKey userKey);

    boolean isSystemAdmin(String username);

    boolean isAdmin(String username);
}

/* Stand-in for the host's SAL API (com.atlassian.sal.api): a user as SAL shows it. */
package com.atlassian.sal.api.user;

public interface UserProfile {
    UserKey getUserKey();
}

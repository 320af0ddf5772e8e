/* Stand-in for the host's SAL API (com.atlassian.sal.api): the key that names a user for good. */
package com.atlassian.sal.api.user;

import java.util.Objects;

/**
 * No equals here, so keys compare by identity, unlike SAL's UserKey.
 */
public final class UserKey {
    private final String userKey;

    public UserKey(String userKey) {
        this.userKey = Objects.requireNonNull(userKey, "userKey");
    }

    public String getStringValue() {
        return userKey;
    }
}

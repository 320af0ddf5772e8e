/* Stand-in for the host's Crowd API (com.atlassian.crowd): a user with its multi-valued attributes. */
package com.atlassian.crowd.embedded.api;

import java.util.Set;

public interface UserWithAttributes extends User {
    /** the values of the attribute, null if the user has none */
    Set<String> getValues(String key);

    /** the first value of the attribute, null if the user has none */
    String getValue(String key);

    Set<String> getKeys();
}

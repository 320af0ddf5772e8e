/* Stand-in for the host's Crowd API (com.atlassian.crowd): the user fields a search can name. */
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class UserTermKeys {
    public static final Property<String> USERNAME = property("name");
    public static final Property<String> EMAIL = property("email");
    public static final Property<String> DISPLAY_NAME = property("displayName");
    public static final Property<Boolean> ACTIVE = property("active");

    private UserTermKeys() {
    }

    private static <T> Property<T> property(String name) {
        return () -> name;
    }
}

/* Stand-in for the host's Crowd API (com.atlassian.crowd): the user fields a search can name. */
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class UserTermKeys {
    public static final Property<String> USERNAME = property("name", String.class);
    public static final Property<String> EMAIL = property("email", String.class);
    public static final Property<String> DISPLAY_NAME = property("displayName", String.class);
    public static final Property<Boolean> ACTIVE = property("active", Boolean.class);

    private UserTermKeys() {
    }

    private static <T> Property<T> property(String name, Class<T> type) {
        return new Property<T>() {
            public String getPropertyName() {
                return name;
            }

            public Class<T> getPropertyType() {
                return type;
            }
        };
    }
}

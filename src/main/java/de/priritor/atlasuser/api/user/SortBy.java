/*
 * Holds an attribute name and a direction, both fixed at construction, for sorting search results;
 * name() gives an ascending sort by the name attribute, which UserSearchResultEntry reads from the
 * username.
 */
package de.priritor.atlasuser.api.user;

import javax.annotation.Nonnull;

/**
 * The attribute to sort search results by, and the direction.
 */
public class SortBy {

    private final String attributeName;
    private final boolean ascending;

    public SortBy(@Nonnull String attributeName, boolean ascending) {
        this.attributeName = attributeName;
        this.ascending = ascending;
    }

    public static SortBy name() {
        return new SortBy("ATTR_NAME", true);
    }

    public String getAttributeName() {
        return attributeName;
    }

    public boolean isAscending() {
        return ascending;
    }
}

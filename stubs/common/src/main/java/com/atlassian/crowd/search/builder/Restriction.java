/* Stand-in for the host's Crowd API (com.atlassian.crowd): builds a term restriction on one property. */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

public final class Restriction<T> {
    private final Property<T> property;

    private Restriction(Property<T> property) {
        this.property = property;
    }

    public static <T> Restriction<T> on(Property<T> property) {
        return new Restriction<>(property);
    }

    /**
     * Offers only contains and exact matches, while Crowd also builds starts-with and null
     * restrictions.
     */
    public TermRestriction<T> containing(T value) {
        return new TermRestriction<>(property, MatchMode.CONTAINS, value);
    }

    public TermRestriction<T> exactlyMatching(T value) {
        return new TermRestriction<>(property, MatchMode.EXACTLY_MATCHES, value);
    }
}

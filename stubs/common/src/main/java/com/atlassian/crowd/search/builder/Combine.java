/* Stand-in for the host's Crowd API (com.atlassian.crowd): joins restrictions. */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction.BooleanLogic;

import java.util.Arrays;
import java.util.Collection;

public final class Combine {
    private Combine() {
    }

    public static BooleanRestriction anyOf(SearchRestriction... restrictions) {
        return new BooleanRestriction(BooleanLogic.OR, Arrays.asList(restrictions));
    }

    public static BooleanRestriction allOf(Collection<SearchRestriction> restrictions) {
        return new BooleanRestriction(BooleanLogic.AND, restrictions);
    }
}

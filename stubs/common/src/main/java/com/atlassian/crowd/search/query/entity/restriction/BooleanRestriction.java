/* Stand-in for the host's Crowd API (com.atlassian.crowd): restrictions joined by and or or. */
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BooleanRestriction implements SearchRestriction {
    public enum BooleanLogic { AND, OR }

    private final BooleanLogic booleanLogic;
    private final List<SearchRestriction> restrictions;

    public BooleanRestriction(BooleanLogic booleanLogic, Collection<SearchRestriction> restrictions) {
        this.booleanLogic = booleanLogic;
        this.restrictions = new ArrayList<>(restrictions);
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }
}

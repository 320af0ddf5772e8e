/* Stand-in for the host's Crowd API (com.atlassian.crowd): a search for the groups of named users (parents) or the members of named groups (children). */
package com.atlassian.crowd.search.query.membership;

import java.util.Set;

public class MembershipQuery<T> {
    private final Class<T> returnType;
    private final boolean findChildren;
    private final Set<String> entityNamesToMatch;
    private final int maxResults;

    public MembershipQuery(Class<T> returnType, boolean findChildren, Set<String> entityNamesToMatch, int maxResults) {
        this.returnType = returnType;
        this.findChildren = findChildren;
        this.entityNamesToMatch = entityNamesToMatch;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    /** true: members of the named groups; false: groups of the named users */
    public boolean isFindChildren() {
        return findChildren;
    }

    public Set<String> getEntityNamesToMatch() {
        return entityNamesToMatch;
    }

    /** negative for all results */
    public int getMaxResults() {
        return maxResults;
    }
}

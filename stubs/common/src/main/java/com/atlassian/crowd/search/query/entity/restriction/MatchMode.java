/* Stand-in for the host's Crowd API (com.atlassian.crowd): how a term restriction compares. */
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
    /**
     * Only two modes here; Crowd's enum also has STARTS_WITH and others.
     */
    EXACTLY_MATCHES, CONTAINS
}

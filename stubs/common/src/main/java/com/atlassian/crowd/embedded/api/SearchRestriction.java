/* Stand-in for the host's Crowd API (com.atlassian.crowd): a condition of a user search. */
package com.atlassian.crowd.embedded.api;

public interface SearchRestriction {
}

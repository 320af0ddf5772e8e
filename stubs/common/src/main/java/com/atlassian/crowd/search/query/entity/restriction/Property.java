/* Stand-in for the host's Crowd API (com.atlassian.crowd): a searchable property of a user: a field or an attribute, by name. */
package com.atlassian.crowd.search.query.entity.restriction;

public interface Property<T> {
    String getPropertyName();
}

/* Stand-in for the host's Crowd API (com.atlassian.crowd): a user directory configured in the host. */
package com.atlassian.crowd.embedded.api;

public interface Directory {
    Long getId();

    String getName();

    boolean isActive();

    String getImplementationClass();
}

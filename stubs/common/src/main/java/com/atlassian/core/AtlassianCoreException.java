/* Stand-in for the host's atlassian-core (com.atlassian.core): the checked exception of its services. */
package com.atlassian.core;

public class AtlassianCoreException extends Exception {
    public AtlassianCoreException(String message) {
        super(message);
    }
}

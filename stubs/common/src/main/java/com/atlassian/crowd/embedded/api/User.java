/* Stand-in for the host's Crowd API (com.atlassian.crowd): a user as the embedded API shows it. */
package com.atlassian.crowd.embedded.api;

import java.security.Principal;

public interface User extends Principal {
    long getDirectoryId();

    boolean isActive();

    String getEmailAddress();

    String getDisplayName();
}

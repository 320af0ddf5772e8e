/* Stand-in for the host's Confluence API (com.atlassian.confluence): a user of Confluence. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public interface ConfluenceUser {
    String getName();

    UserKey getKey();
}

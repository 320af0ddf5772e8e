/* Stand-in for the host's Confluence API (com.atlassian.confluence): what Confluence knows of a user's logins. */
package com.atlassian.confluence.security.login;

import java.util.Date;

public interface LoginInfo {
    Date getLastSuccessfulLoginDate();
}

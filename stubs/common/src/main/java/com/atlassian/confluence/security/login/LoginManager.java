/* Stand-in for the host's Confluence API (com.atlassian.confluence): Confluence's record of logins. */
package com.atlassian.confluence.security.login;

public interface LoginManager {
    LoginInfo getLoginInfo(String username);
}

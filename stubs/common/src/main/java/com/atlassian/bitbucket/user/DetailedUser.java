/* Stand-in for the host's Bitbucket API (com.atlassian.bitbucket): what Bitbucket's admin knows of a user. */
package com.atlassian.bitbucket.user;

import java.util.Date;

public interface DetailedUser {
    Date getLastAuthenticationTimestamp();
}

/* Stand-in for the host's Bitbucket API (com.atlassian.bitbucket): a user of Bitbucket. */
package com.atlassian.bitbucket.user;

public interface ApplicationUser {
    int getId();

    String getName();
}

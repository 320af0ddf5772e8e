/* Stand-in for the host's Confluence API (com.atlassian.confluence): the content that holds a user's profile. */
package com.atlassian.confluence.user;

public interface PersonalInformation {
}

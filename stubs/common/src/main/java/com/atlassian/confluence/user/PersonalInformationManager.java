/* Stand-in for the host's Confluence API (com.atlassian.confluence): hands out each user's profile content. */
package com.atlassian.confluence.user;

public interface PersonalInformationManager {
    PersonalInformation getOrCreatePersonalInformation(ConfluenceUser user);
}

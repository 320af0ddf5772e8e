/* Stand-in for the host's Confluence API (com.atlassian.confluence): text properties of content. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.PersonalInformation;

public interface ContentPropertyManager {
    String getTextProperty(PersonalInformation content, String key);

    void setTextProperty(PersonalInformation content, String key, String value);

    void removeProperty(PersonalInformation content, String key);
}

/* Stand-in for Jira 7's application API (com.atlassian.application.api): the installed applications. */
package com.atlassian.application.api;

import com.atlassian.fugue.Option;

public interface ApplicationManager {
    Option<Application> getApplication(ApplicationKey key);
}

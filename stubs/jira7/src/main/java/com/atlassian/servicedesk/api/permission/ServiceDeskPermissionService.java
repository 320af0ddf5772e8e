/* Stand-in for the Service Desk 3 API (com.atlassian.servicedesk.api), answering Either<AnError, ...>: who is a customer. */
package com.atlassian.servicedesk.api.permission;

import com.atlassian.fugue.Either;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.pocketknife.api.commons.error.AnError;

public interface ServiceDeskPermissionService {
    Either<AnError, Boolean> isCustomer(ApplicationUser user, Issue issue);
}

/* Stand-in for the Service Desk 4 API (com.atlassian.servicedesk.api), answering values and throwing ServiceDeskServiceException: who is a customer. */
package com.atlassian.servicedesk.api.permission;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface ServiceDeskPermissionService {
    boolean isCustomer(ApplicationUser user, Issue issue);
}

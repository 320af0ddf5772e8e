/* Stand-in for the Service Desk 4 API (com.atlassian.servicedesk.api), answering values and throwing ServiceDeskServiceException: comments as Service Desk sees them. */
package com.atlassian.servicedesk.api.comment;

import com.atlassian.jira.user.ApplicationUser;

public interface ServiceDeskCommentService {
    ServiceDeskComment getServiceDeskCommentById(ApplicationUser user, long commentId);
}

/* Stand-in for the Service Desk 3 API (com.atlassian.servicedesk.api), answering Either<AnError, ...>: comments as Service Desk sees them. */
package com.atlassian.servicedesk.api.comment;

import com.atlassian.fugue.Either;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.pocketknife.api.commons.error.AnError;

public interface ServiceDeskCommentService {
    Either<AnError, ServiceDeskComment> getServiceDeskCommentById(ApplicationUser user, long commentId);
}

/* Stand-in for the Service Desk 3 API (com.atlassian.servicedesk.api), answering Either<AnError, ...>: the service desk of a project. */
package com.atlassian.servicedesk.api;

import com.atlassian.fugue.Either;
import com.atlassian.jira.project.Project;
import com.atlassian.pocketknife.api.commons.error.AnError;

public interface ServiceDeskManager {
    Either<AnError, ServiceDesk> getServiceDeskForProject(Project project);
}

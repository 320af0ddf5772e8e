/* Stand-in for the Service Desk 4 API (com.atlassian.servicedesk.api), answering values and throwing ServiceDeskServiceException: the service desk of a project. */
package com.atlassian.servicedesk.api;

import com.atlassian.jira.project.Project;

public interface ServiceDeskManager {
    ServiceDesk getServiceDeskForProject(Project project);
}

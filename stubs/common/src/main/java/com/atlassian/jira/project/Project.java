/* Stand-in for the host's Jira API (com.atlassian.jira): a project with its type; isArchived() is what newer versions add. */
package com.atlassian.jira.project;

import com.atlassian.jira.project.type.ProjectTypeKey;

public interface Project {
    String getKey();

    ProjectTypeKey getProjectTypeKey();

    boolean isArchived();
}

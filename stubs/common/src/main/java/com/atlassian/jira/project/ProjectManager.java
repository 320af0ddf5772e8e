/* Stand-in for the host's Jira API (com.atlassian.jira): lists the projects. */
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {
    List<Project> getProjects();
}

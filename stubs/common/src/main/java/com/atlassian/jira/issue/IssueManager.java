/* Stand-in for the host's Jira API (com.atlassian.jira): finds issues. */
package com.atlassian.jira.issue;

public interface IssueManager {
    Issue getIssueObject(Long id);
}

/* Stand-in for the host's Jira API (com.atlassian.jira): an issue (callers only hand it on). */
package com.atlassian.jira.issue;

public interface Issue {
}

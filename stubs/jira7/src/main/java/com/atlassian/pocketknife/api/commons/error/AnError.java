/* Stand-in for the Jira 7 generation's pocketknife (com.atlassian.pocketknife.api.commons.error): an error Service Desk 3 answers. */
package com.atlassian.pocketknife.api.commons.error;

public interface AnError {
    String getMessage();
}

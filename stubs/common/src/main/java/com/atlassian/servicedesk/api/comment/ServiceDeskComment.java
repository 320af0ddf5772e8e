/* Stand-in for the host's Service Desk API (com.atlassian.servicedesk.api), alike in versions 3 and 4: an issue comment, shared with customers or internal. */
package com.atlassian.servicedesk.api.comment;

public interface ServiceDeskComment {
    boolean isPublic();
}

/* Stand-in for the host's Crowd API (com.atlassian.crowd): the host's user service, by username across the directories in order. */
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.model.group.Group;

public interface CrowdService {
    /** null if no directory holds the user */
    User getUser(String name);

    /** null if no directory holds the user */
    UserWithAttributes getUserWithAttributes(String name);

    /** null if no directory holds the group */
    Group getGroup(String name);
}

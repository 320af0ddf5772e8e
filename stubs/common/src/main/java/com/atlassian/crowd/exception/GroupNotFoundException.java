/* Stand-in for the host's Crowd API (com.atlassian.crowd): a group that the directory does not hold. */
package com.atlassian.crowd.exception;

public class GroupNotFoundException extends Exception {
    public GroupNotFoundException(String groupName) {
        super("Group <" + groupName + "> does not exist");
    }
}

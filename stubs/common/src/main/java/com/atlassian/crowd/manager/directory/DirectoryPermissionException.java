/* Stand-in for the host's Crowd API (com.atlassian.crowd): a write that the directory does not allow. */
package com.atlassian.crowd.manager.directory;

public class DirectoryPermissionException extends Exception {
    public DirectoryPermissionException(String message) {
        super(message);
    }
}

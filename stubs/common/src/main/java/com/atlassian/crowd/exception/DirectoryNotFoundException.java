/* Stand-in for the host's Crowd API (com.atlassian.crowd): an unknown directory id. */
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends Exception {
    public DirectoryNotFoundException(long directoryId) {
        super("Directory <" + directoryId + "> does not exist");
    }
}

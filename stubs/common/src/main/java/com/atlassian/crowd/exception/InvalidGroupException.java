/* Stand-in for the host's Crowd API (com.atlassian.crowd): a group that cannot be created. */
package com.atlassian.crowd.exception;

public class InvalidGroupException extends Exception {
    public InvalidGroupException(String message) {
        super(message);
    }
}

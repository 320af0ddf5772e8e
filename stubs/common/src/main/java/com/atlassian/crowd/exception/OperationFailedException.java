/* Stand-in for the host's Crowd API (com.atlassian.crowd): a directory operation that failed. */
package com.atlassian.crowd.exception;

public class OperationFailedException extends Exception {
    public OperationFailedException(String message) {
        super(message);
    }
}

/* Stand-in for the host's Crowd API (com.atlassian.crowd): a user that the directory does not hold. */
package com.atlassian.crowd.exception;

public class UserNotFoundException extends Exception {
    public UserNotFoundException(String userName) {
        super("User <" + userName + "> does not exist");
    }
}

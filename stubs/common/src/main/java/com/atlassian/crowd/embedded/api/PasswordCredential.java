/* Stand-in for the host's Crowd API (com.atlassian.crowd): a password given to a directory; NONE is the empty one. */
package com.atlassian.crowd.embedded.api;

public final class PasswordCredential {
    public static final PasswordCredential NONE = new PasswordCredential("");

    private final String credential;

    public PasswordCredential(String credential) {
        this.credential = credential == null ? "" : credential;
    }

    @Override
    public String toString() {
        return credential;
    }
}

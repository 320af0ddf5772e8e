/* Stand-in for atlassian-user (com.atlassian.user): a user as Bamboo's user manager hands it out. */
package com.atlassian.user;

/**
 * Empty here; the real interface declares getters for name, full name and email.
 */
public interface User {
}

/* Stand-in for the host's Crowd API (com.atlassian.crowd): a user of one directory with its attributes. */
package com.atlassian.crowd.model.user;

public interface UserWithAttributes extends User, com.atlassian.crowd.embedded.api.UserWithAttributes {
}

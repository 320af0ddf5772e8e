/* Stand-in for the host's Crowd API (com.atlassian.crowd): a user of one directory. */
package com.atlassian.crowd.model.user;

import com.atlassian.crowd.model.DirectoryEntity;

public interface User extends com.atlassian.crowd.embedded.api.User, DirectoryEntity {
    String getFirstName();

    String getLastName();

    String getExternalId();
}

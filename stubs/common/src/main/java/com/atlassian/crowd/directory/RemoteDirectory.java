/* Stand-in for the host's Crowd API (com.atlassian.crowd): one directory's own implementation, written to without the host's permission check. */
package com.atlassian.crowd.directory;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;

public interface RemoteDirectory {
    UserWithAttributes addUser(UserTemplateWithAttributes user, PasswordCredential credential) throws OperationFailedException;
}

/* Stand-in for the host's Crowd API (com.atlassian.crowd): the host's directory manager, the writes checked against the directory's permissions. */
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DirectoryManager {
    Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException;

    List<Directory> findAllDirectories();

    <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException;

    <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query) throws DirectoryNotFoundException, OperationFailedException;

    UserWithAttributes findUserWithAttributesByName(long directoryId, String name) throws UserNotFoundException, DirectoryNotFoundException, OperationFailedException;

    UserWithAttributes findUserWithAttributesByExternalId(long directoryId, String externalId) throws UserNotFoundException, DirectoryNotFoundException, OperationFailedException;

    /**
     * This stub declares fewer checked exceptions than Crowd's DirectoryManager.addUser, which
     * also throws InvalidUserException, InvalidCredentialException and UserAlreadyExistsException.
     */
    UserWithAttributes addUser(long directoryId, UserTemplateWithAttributes user, PasswordCredential credential) throws DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    User updateUser(long directoryId, UserTemplateWithAttributes user) throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    User renameUser(long directoryId, String oldName, String newName) throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    void updateUserCredential(long directoryId, String name, PasswordCredential credential) throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    void removeUser(long directoryId, String name) throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    void storeUserAttributes(long directoryId, String name, Map<String, Set<String>> attributes) throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    void removeUserAttributes(long directoryId, String name, String attributeName) throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    Group findGroupByName(long directoryId, String groupName) throws GroupNotFoundException, DirectoryNotFoundException, OperationFailedException;

    Group addGroup(long directoryId, GroupTemplate group) throws InvalidGroupException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    void addUserToGroup(long directoryId, String name, String groupName) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    void removeUserFromGroup(long directoryId, String name, String groupName) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;
}

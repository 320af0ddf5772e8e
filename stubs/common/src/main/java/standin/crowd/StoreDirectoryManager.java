/* Stand-in host: the host's DirectoryManager (com.atlassian.crowd.manager.directory) over the in-memory directories. */
package standin.crowd;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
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

final class StoreDirectoryManager implements DirectoryManager {
    private final CrowdStore store;

    StoreDirectoryManager(CrowdStore store) {
        this.store = store;
    }

    @Override
    public Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
        return store.findDirectoryById(directoryId);
    }

    @Override
    public List<Directory> findAllDirectories() {
        return store.findAllDirectories();
    }

    @Override
    public <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        return store.searchUsers(directoryId, query);
    }

    @Override
    public <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query) throws DirectoryNotFoundException {
        return store.searchDirectGroupRelationships(directoryId, query);
    }

    @Override
    public UserWithAttributes findUserWithAttributesByName(long directoryId, String name) throws UserNotFoundException, DirectoryNotFoundException {
        return store.findUserWithAttributesByName(directoryId, name);
    }

    @Override
    public UserWithAttributes findUserWithAttributesByExternalId(long directoryId, String externalId) throws UserNotFoundException, DirectoryNotFoundException {
        return store.findUserWithAttributesByExternalId(directoryId, externalId);
    }

    @Override
    public UserWithAttributes addUser(long directoryId, UserTemplateWithAttributes user, PasswordCredential credential)
            throws DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException {
        return store.addUser(directoryId, user, credential, true);
    }

    @Override
    public User updateUser(long directoryId, UserTemplateWithAttributes user) throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException {
        return store.updateUser(directoryId, user);
    }

    @Override
    public User renameUser(long directoryId, String oldName, String newName)
            throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException {
        return store.renameUser(directoryId, oldName, newName);
    }

    @Override
    public void updateUserCredential(long directoryId, String name, PasswordCredential credential)
            throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException {
        store.updateUserCredential(directoryId, name, credential);
    }

    @Override
    public void removeUser(long directoryId, String name) throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException {
        store.removeUser(directoryId, name);
    }

    @Override
    public void storeUserAttributes(long directoryId, String name, Map<String, Set<String>> attributes) throws UserNotFoundException, DirectoryNotFoundException {
        store.storeUserAttributes(directoryId, name, attributes);
    }

    @Override
    public void removeUserAttributes(long directoryId, String name, String attributeName) throws UserNotFoundException, DirectoryNotFoundException {
        store.removeUserAttributes(directoryId, name, attributeName);
    }

    @Override
    public Group findGroupByName(long directoryId, String groupName) throws GroupNotFoundException, DirectoryNotFoundException {
        return store.findGroupByName(directoryId, groupName);
    }

    @Override
    public Group addGroup(long directoryId, GroupTemplate group) throws InvalidGroupException, DirectoryPermissionException, DirectoryNotFoundException {
        return store.addGroup(directoryId, group);
    }

    @Override
    public void addUserToGroup(long directoryId, String name, String groupName)
            throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException {
        store.addUserToGroup(directoryId, name, groupName);
    }

    @Override
    public void removeUserFromGroup(long directoryId, String name, String groupName)
            throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException {
        store.removeUserFromGroup(directoryId, name, groupName);
    }
}

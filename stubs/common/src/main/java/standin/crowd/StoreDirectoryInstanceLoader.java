/* Stand-in host: the host's DirectoryInstanceLoader (com.atlassian.crowd.directory.loader); a directory's own implementation writes to the in-memory store without the permission check. */
package standin.crowd;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;

final class StoreDirectoryInstanceLoader implements DirectoryInstanceLoader {
    private final CrowdStore store;

    StoreDirectoryInstanceLoader(CrowdStore store) {
        this.store = store;
    }

    @Override
    public RemoteDirectory getDirectory(Directory directory) {
        return (user, credential) -> {
            try {
                return store.addUser(directory.getId(), user, credential, false);
            } catch (DirectoryNotFoundException | DirectoryPermissionException e) {
                throw new OperationFailedException(e.getMessage());
            }
        };
    }
}

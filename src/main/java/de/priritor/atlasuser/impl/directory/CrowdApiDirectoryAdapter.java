/*
 * Exposes the host's Crowd directories to the rest of the plug-in through DirectoryManager.
 * getDirectories copies each directory's id, name and active flag into an immutable snapshot, and
 * isAtlasUser tells whether a directory's implementation class lies in the vendor's own package.
 * The snapshots do not follow later changes to the directories.
 */
package de.priritor.atlasuser.impl.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CrowdApiDirectoryAdapter implements DirectoryAdapter {
    private static final Logger logger = LoggerFactory.getLogger(CrowdApiDirectoryAdapter.class);

    /**
     * The package of the vendor's own directory types.
     */
    private static final String ATLAS_USER_DIRECTORY_PACKAGE = "de.priritor.";

    private final DirectoryManager directoryManager;

    @Autowired
    public CrowdApiDirectoryAdapter(@ComponentImport DirectoryManager directoryManager) {
        this.directoryManager = directoryManager;
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getDirectories() {
        // Each call queries DirectoryManager afresh; the list keeps the manager's order, and no
        // directories give an empty list.
        return directoryManager.findAllDirectories().stream().map(ImmutableAtlasUserDirectory::new).collect(Collectors.toList());
    }

    @Override
    public boolean isAtlasUser(long directoryId) {
        try {
            String implementationClass = directoryManager.findDirectoryById(directoryId).getImplementationClass();
            // A prefix match on the class name, so any class under the package counts; a directory
            // without an implementation class does not.
            return implementationClass != null && implementationClass.startsWith(ATLAS_USER_DIRECTORY_PACKAGE);
        } catch (DirectoryNotFoundException e) {
            // An unknown id is an expected answer, not an error: it is logged at debug level and
            // reported as false.
            logger.debug("Directory {} was not found", directoryId);
            return false;
        }
    }

    /**
     * Values are copied at construction, so later reads do not depend on the Directory object.
     */
    private static class ImmutableAtlasUserDirectory implements AtlasUserDirectory {
        private final long id;
        private final String name;
        private final boolean active;

        ImmutableAtlasUserDirectory(Directory directory) {
            this.id = directory.getId();
            this.name = directory.getName();
            this.active = directory.isActive();
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isActive() {
            return active;
        }
    }
}

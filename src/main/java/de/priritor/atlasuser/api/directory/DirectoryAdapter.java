package de.priritor.atlasuser.api.directory;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A read-only view of the host's user directories, used for listing them and telling their types
 * apart.
 */
public interface DirectoryAdapter {

    /**
     * All directories of the host, in the host's directory order.
     */
    @Nonnull
    List<AtlasUserDirectory> getDirectories();

    /**
     * Whether the directory is one of the vendor's own directory types.
     */
    boolean isAtlasUser(long directoryId);
}

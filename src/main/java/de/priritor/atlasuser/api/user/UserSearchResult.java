package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * The users found by a search, read one by one when iterated or paged (empty when a user is gone meanwhile).
 */
public interface UserSearchResult extends Iterable<Optional<AtlasUser>> {

    /**
     * Reads only the users of this page, each when it is read, so this can fail after the search
     * itself succeeded.
     */
    @Nonnull
    List<Optional<AtlasUser>> retrievePage(int startIndex, int pageSize) throws AtlasUserOperationFailedException;

    int size();

    boolean isCancelled();
}

package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates, reads, updates, deletes and searches the host's users.
 */
public interface AtlasUserAdapter {

    /**
     * What createOrUpdate does when the user is not in the target directory but in another one.
     */
    enum CopyBehaviour {
        /** create the user anew, ignoring the other directory */
        NONE,
        /** create the user from the one in the other directory, which stays */
        COPY,
        /** create the user from the one in the other directory, which is then deleted */
        MOVE
    }

    Collection<String> getKeys();

    @Nonnull
    UserSearchResult search(@Nonnull SearchFilter searchFilter, @Nonnull SortBy sortBy, CancelHandle cancelHandle)
            throws AtlasUserOperationFailedException, DirectoryNotFoundException, InvalidSearchFilterException;

    /**
     * Single-user operations declare no checked exceptions. Their failures are reported through
     * the returned result.
     */
    @Nonnull
    AtlasUserResultBuilder createAndReturnBuilder(@Nonnull AtlasUser userToCreate, long timestampValue, @Nullable AttributeIndex attributeIndex);

    @Nonnull
    AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference userToFind, @Nullable AttributeIndex attributeIndex);

    @Nonnull
    default AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference userToFind) {
        return readFirstUniqueUser(userToFind, null);
    }

    @Nonnull
    AtlasUserResultBuilder updateAndReturnBuilder(@Nonnull AtlasUser userToUpdate, long timestampValue, @Nullable AttributeIndex attributeIndex);

    @Nonnull
    default AtlasUserResult update(@Nonnull AtlasUser userToUpdate) {
        // Uses the current time in epoch milliseconds as the timestamp and builds the result at
        // once, with no index.
        return updateAndReturnBuilder(userToUpdate, System.currentTimeMillis(), null).build();
    }

    @Nonnull
    AtlasUserResult delete(@Nonnull AtlasUserReference userToDelete, @Nullable AttributeIndex attributeIndex);

    @Nonnull
    default AtlasUserResult delete(@Nonnull AtlasUserReference userToDelete) {
        // Same as passing a null index.
        return delete(userToDelete, null);
    }

    /**
     * copyBehaviour only matters when the user is missing from the target directory but present in
     * another one; see CopyBehaviour.
     */
    @Nonnull
    AtlasUserResultBuilder createOrUpdateAndReturnBuilder(@Nonnull AtlasUser userToCreateOrUpdate, CopyBehaviour copyBehaviour, long timestampValue, @Nullable AttributeIndex attributeIndex);

    /**
     * An index from the values of a custom attribute to the users' external ids; null for the library's own attributes.
     */
    @Nullable
    AttributeIndex buildIndex(long directoryId, @Nonnull String attributeName, @Nonnull AtlasUserStatusObject statusObject)
            throws AttributeNotSearchableException, AttributeNotUniqueException, AtlasUserOperationFailedException;

    /**
     * statusObject is also a CancelHandle, so one object carries both the counts and the cancel
     * flag. Bulk methods like this throw checked exceptions rather than returning a result.
     */
    void applyToAll(long directoryId, @Nonnull AtlasUserFunction functionToApply, @Nonnull AtlasUserStatusObject statusObject)
            throws AtlasUserOperationFailedException, DirectoryNotFoundException;

    void applyToAll(long directoryId, @Nonnull AtlasUserFunction functionToApply, @Nonnull AtlasUserStatusObject statusObject, int batchSize)
            throws AtlasUserOperationFailedException, DirectoryNotFoundException;

    Set<String> getAvailableApplicationKeys();

    Set<String> getGroupsForApplicationAccess(String applicationAccessKey);
}

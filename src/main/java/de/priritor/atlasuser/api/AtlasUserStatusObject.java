package de.priritor.atlasuser.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import javax.annotation.Nullable;

/**
 * Collects the results of an operation on many users and counts them by outcome.
 */
public interface AtlasUserStatusObject extends CancelHandle {

    @Nullable
    String getStatusMessage();

    void setStatusMessage(@Nullable String message);

    int getAddedCount();

    int getUpdatedCount();

    int getDeletedCount();

    int getNotModifiedCount();

    int getFailedCount();

    /**
     * This takes no result, so a filtered user is only counted and nothing else about it is kept.
     */
    void addFiltered();

    int getFilteredCount();

    /**
     * Records one user's result. The counts above are kept by outcome.
     */
    void add(AtlasUserResult result);

    int getResultCount();
}

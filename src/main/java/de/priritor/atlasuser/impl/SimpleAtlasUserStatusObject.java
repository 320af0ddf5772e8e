/*
 * Tracks the progress of a batch of user operations: a cancel flag that callers can poll, a
 * free-text status message, and counters derived from each result passed to add. Every added
 * result is kept in a list, so getResultCount reflects all of them, while filtered entries are
 * counted separately through addFiltered and never enter that list.
 */
package de.priritor.atlasuser.impl;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class SimpleAtlasUserStatusObject implements AtlasUserStatusObject {

    /**
     * Volatile so that a cancel() call made on one thread becomes visible to another thread
     * polling isCancelled().
     */
    private volatile boolean cancelled = false;
    private String message = null;
    private int added = 0;
    private int deleted = 0;
    private int updated = 0;
    private int notModified = 0;
    private int failed = 0;
    private int filtered = 0;
    private final List<AtlasUserResult> resultList = new ArrayList<>();


    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Nullable
    @Override
    public String getStatusMessage() {
        return message;
    }

    @Override
    public void setStatusMessage(@Nullable String message) {
        this.message = message;
    }

    @Override
    public int getAddedCount() {
        return added;
    }

    @Override
    public int getUpdatedCount() {
        return updated;
    }

    @Override
    public int getDeletedCount() {
        return deleted;
    }

    @Override
    public int getNotModifiedCount() {
        return notModified;
    }

    @Override
    public int getFailedCount() {
        return failed;
    }

    @Override
    public void addFiltered() {
        this.filtered++;
    }

    @Override
    public int getFilteredCount() {
        return filtered;
    }

    @Override
    public void add(AtlasUserResult result) {
        resultList.add(result);
        // Failed results go to the failed count whatever their operation; for example, a failed
        // ADDED result raises failed, not added. A successful result whose operation is none of
        // these four changes no counter but still counts in getResultCount.
        if (result.isSuccess()) {
            switch (result.getOperation()) {
                case ADDED:
                    added++;
                    break;
                case NOT_MODIFIED:
                    notModified++;
                    break;
                case DELETED:
                    deleted++;
                    break;
                case UPDATED:
                    updated++;
                    break;
                default:
                    break;
            }
        } else {
            failed++;
        }
    }

    @Override
    public int getResultCount() {
        return resultList.size();
    }

}

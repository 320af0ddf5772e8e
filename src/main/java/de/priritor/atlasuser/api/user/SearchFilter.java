package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.impl.user.SearchFilterBuilder;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * What a user search looks for. Directory id -1: every directory, each user name once; -3: every directory, each user
 * of each directory.
 */
public interface SearchFilter {

    static SearchFilterBuilder builder() {
        return new SearchFilterBuilder();
    }

    long getDirectoryId();

    List<AttributeFilter> getAttributeFilters();

    /**
     * Boxed so that null can mean no restriction on activity state.
     */
    @Nullable
    Boolean getActivityState();

    @Nullable
    String getBaseAttributesContain();

    Set<String> getInGroups();

    Set<String> getNotInGroups();

    Set<String> getApplicationAccess();

    Set<String> getIncludedUsernames();

    Set<String> getExcludedUsernames();

    @Nullable
    Boolean getLastKnownActivityPresent();

    /**
     * Going by the names, Before excludes its bound and OnOrAfter includes it, so together the two
     * form a range.
     */
    @Nullable
    Long getLastKnownActivityBefore();

    @Nullable
    Long getLastKnownActivityOnOrAfter();

    boolean hasLastKnownActivity();

    boolean hasAttributeFilter();
}

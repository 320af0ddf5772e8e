/*
 * Searches users across directories through the Crowd DirectoryManager, filters the matches and
 * returns them as a sortable, cancellable UserSearchResult. The public search chooses which
 * directories to visit and hands each one to the private search. That method pages through users
 * in batches and then narrows the list through a fixed chain of filters: included usernames,
 * application access, group membership, excluded usernames, then attributes and last activity. A
 * shared CancelHandle is polled between steps, and a cancelled search makes the private search
 * return null instead of a list.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component exported as a plugin service; all collaborators arrive by constructor
 * injection, and the instance keeps no per-search state, since every search builds its own lists
 * and sets.
 */
@Component
@ExportAsService(UserSearcher.class)
public class UserSearcher {
    private static final Logger logger = LoggerFactory.getLogger(UserSearcher.class);

    /**
     * Supplies the directory list and active flags used when a search spans every directory.
     */
    private final DirectoryAdapter directoryAdapter;
    /**
     * Crowd manager that runs the paged user queries, the group membership queries and the
     * single-user attribute lookups.
     */
    private final DirectoryManager directoryManager;
    private final ApplicationAccessAdapter applicationAccessAdapter;
    private final ApplicationAttributeAdapter applicationAttributeAdapter;

    /**
     * Page size for each searchUsers call when the caller gives none; it also ends paging, since a
     * page shorter than this is taken as the last.
     */
    public static final int DEFAULT_BATCH_SIZE = 1000;

    @Autowired
    public UserSearcher(
            DirectoryAdapter directoryAdapter,
            ApplicationAccessAdapter applicationAccessAdapter,
            ApplicationAttributeAdapter applicationAttributeAdapter,
            @ComponentImport DirectoryManager directoryManager) {
        this.directoryAdapter = directoryAdapter;
        this.applicationAccessAdapter = applicationAccessAdapter;
        this.applicationAttributeAdapter = applicationAttributeAdapter;
        this.directoryManager = directoryManager;
    }

    /**
     * Runs the full search with DEFAULT_BATCH_SIZE as page size.
     */
    public UserSearchResult search(@Nonnull SearchFilter searchFilter, @Nonnull SortBy sortBy, CancelHandle cancelHandle, AtlasUserAdapter atlasUserAdapter)
            throws AtlasUserOperationFailedException, DirectoryNotFoundException, InvalidSearchFilterException {
        return search(searchFilter, sortBy, cancelHandle, atlasUserAdapter, DEFAULT_BATCH_SIZE);
    }

    /**
     * Sorts the combined entries only when no cancellation was seen, so a cancelled result comes
     * back marked cancelled and unsorted.
     */
    @Nonnull
    public UserSearchResult search(@Nonnull SearchFilter searchFilter, @Nonnull SortBy sortBy, CancelHandle cancelHandle, AtlasUserAdapter atlasUserAdapter, int batchSize)
            throws AtlasUserOperationFailedException, DirectoryNotFoundException, InvalidSearchFilterException {
        UserSearchResultImpl resultImpl = new UserSearchResultImpl(atlasUserAdapter, sortBy);

        long directoryId = searchFilter.getDirectoryId();
        // Both ids -1 and -3 visit every active directory in the adapter's order; -1 hides
        // usernames already seen in an earlier directory, while -3 keeps duplicates. Any other id
        // searches that single directory.
        if (directoryId == -1 || directoryId == -3) {
            Set<String> userNamesToFilter = new HashSet<>();
            List<AtlasUserDirectory> directories = directoryAdapter.getDirectories();
            // The loop index, not the directory id, is passed as directoryOrder to every entry, so
            // inactive directories still use up an index.
            for (int i = 0; i < directories.size(); i++) {
                AtlasUserDirectory directory = directories.get(i);
                if (directory.isActive()) {
                    logger.debug("Searching in directory {} ", directory.getId());
                    try {
                        if (directoryId == -1) {
                            // The search runs before this directory's names are added to the set,
                            // so the directory never filters out its own users.
                            resultImpl.addAll(search(directory.getId(), i, searchFilter, sortBy, cancelHandle, userNamesToFilter, batchSize));
                            // remember usernames so that following directories skip users already found
                            if (i < (directories.size() - 1)) { // no need to collect usernames from last directory as there is no following directory anymore
                                // Every username in the directory is added, not only the matches.
                                // Example: with directories A, B, C, a user "jdoe" present in A
                                // hides the "jdoe" of B and C even when A's "jdoe" failed the
                                // filter.
                                userNamesToFilter.addAll(getAllUsernamesInDirectory(directory.getId(), batchSize));
                            }
                        } else {
                            // each directory is searched without skipping usernames found in other directories
                            resultImpl.addAll(search(directory.getId(), i, searchFilter, sortBy, cancelHandle, new HashSet<>(), batchSize));
                        }
                    } catch (OperationFailedException e) {
                        // Crowd exceptions are rewrapped as the plugin's own exception types; the
                        // directory-not-found case reports the id of the directory being visited.
                        throw new AtlasUserOperationFailedException(e);
                    } catch (com.atlassian.crowd.exception.DirectoryNotFoundException e) {
                        throw new DirectoryNotFoundException(directory.getId());
                    }
                } else {
                    logger.debug("Skipping inactive directory {}:{}", directory.getId(), directory.getName());
                }
            }
        } else {
            logger.debug("Searching in directory {} only", directoryId);
            try {
                resultImpl.addAll(search(directoryId, 0, searchFilter, sortBy, cancelHandle, new HashSet<>(), batchSize));
            } catch (OperationFailedException e) {
                throw new AtlasUserOperationFailedException(e);
            } catch (com.atlassian.crowd.exception.DirectoryNotFoundException e) {
                throw new DirectoryNotFoundException(directoryId);
            }
        }

        // Cancellation is checked once after all directories are collected and again after
        // sorting, so an expensive sort is skipped when the search was already cancelled.
        if (cancelHandle.isCancelled()) {
            resultImpl.cancel();
            return resultImpl;
        }

        resultImpl.sort();
        if (cancelHandle.isCancelled()) {
            resultImpl.cancel();
        }
        return resultImpl;
    }

    /**
     * Pages through all users of one directory, drops those in userNamesToFilter, then applies
     * each filter of searchFilter in turn, each one shrinking resultList.
     */
    @Nullable
    private List<UserSearchResultEntry> search(long directoryId, int directoryOrder, @Nonnull SearchFilter searchFilter, @Nonnull SortBy sortBy, CancelHandle cancelHandle, Set<String> userNamesToFilter, int batchSize)
            throws OperationFailedException, com.atlassian.crowd.exception.DirectoryNotFoundException, InvalidSearchFilterException {
        List<UserSearchResultEntry> resultList = new ArrayList<>();
        // Counts batches only for the debug log.
        int batchCount = 1;
        List<User> currentBatchUserList;
        int startIndex = 0;
        do {
            if (cancelHandle.isCancelled()) {
                logger.warn("Cancelled while searching directory {}", directoryId);
                return null;
            }
            EntityQuery<User> userQuery;
            // The restriction is rebuilt on every batch from the same filter; when it is null, the
            // query carries no restriction and returns all users of the page range.
            SearchRestriction restriction = createRestriction(searchFilter);
            if (restriction != null) {
                userQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                        .with(createRestriction(searchFilter))
                        .startingAt(startIndex)
                        .returningAtMost(batchSize);
            } else {
                userQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                        .startingAt(startIndex)
                        .returningAtMost(batchSize);
            }
            // Example with batchSize 1000: pages return 1000, 1000 and 400 users at startIndex 0,
            // 1000 and 2000, and the loop ends after the third because 400 < 1000. With exactly
            // 2000 users, a third query returns 0 and ends it.
            currentBatchUserList = directoryManager.searchUsers(directoryId, userQuery);
            logger.debug("Executed batch {} starting at {} returning {} users", batchCount, startIndex, currentBatchUserList.size());

            for (User crowdUser : currentBatchUserList) {
                String username = crowdUser.getName();
                // Lookup is by exact username string, so names differing only in case are treated
                // as different users.
                if (!userNamesToFilter.contains(username)) {
                    resultList.add(new UserSearchResultEntry(crowdUser, directoryOrder, sortBy));
                } else {
                    logger.debug("User {} has already been found in other directory", username);
                }
            }
            if (cancelHandle.isCancelled()) {
                logger.warn("Cancelled while searching directory {}", directoryId);
                return null;
            }
            startIndex += batchSize;
            batchCount++;
        } while (currentBatchUserList.size() >= batchSize);

        // The included-usernames list is applied after all pages are fetched rather than in the
        // query, so every page is still loaded.
        if ((searchFilter.getIncludedUsernames() != null) && (!searchFilter.getIncludedUsernames().isEmpty())) {
            resultList = resultList.stream().filter(e -> searchFilter.getIncludedUsernames().contains(e.getUsername())).collect(Collectors.toList());
        }

        if (cancelHandle.isCancelled()) {
            logger.warn("Cancelled before filtering by application access");
            return null;
        }
        if ((searchFilter.getApplicationAccess() != null) && (!searchFilter.getApplicationAccess().isEmpty())) {
            List<String> groupList = new ArrayList<>();
            // NO_APPLICATION keeps users who neither belong to a group giving ANY_APPLICATION
            // access in this directory nor hold direct ANY_APPLICATION access; combining it with
            // other keys is rejected.
            if (searchFilter.getApplicationAccess().contains("NO_APPLICATION")) {
                if (searchFilter.getApplicationAccess().size() > 1) {
                    throw new InvalidSearchFilterException("NO_APPLICATION must be the only applicationKey if used for filtering");
                }
                Set<String> groupsWithApplicationAccess = applicationAccessAdapter.getGroupsGivingAccess("ANY_APPLICATION");
                List<String> usernamesWithApplicationAccess = searchGroupMemberships(directoryId, groupsWithApplicationAccess);
                usernamesWithApplicationAccess.addAll(applicationAccessAdapter.getUsersWithDirectAccess("ANY_APPLICATION"));

                resultList = resultList.stream().filter(entry -> !usernamesWithApplicationAccess.contains(entry.getUsername())).collect(Collectors.toList());
            } else {
                // ANY_APPLICATION is the inverse: only users in such a group or with direct access
                // remain, and it must also be the sole key.
                if (searchFilter.getApplicationAccess().contains("ANY_APPLICATION")) {
                    if (searchFilter.getApplicationAccess().size() > 1) {
                        throw new InvalidSearchFilterException("ANY_APPLICATION must be the only applicationKey if used for filtering");
                    }
                    Set<String> groupsWithApplicationAccess = applicationAccessAdapter.getGroupsGivingAccess("ANY_APPLICATION");
                    List<String> usernamesWithApplicationAccess = searchGroupMemberships(directoryId, groupsWithApplicationAccess);
                    usernamesWithApplicationAccess.addAll(applicationAccessAdapter.getUsersWithDirectAccess("ANY_APPLICATION"));

                    resultList = resultList.stream().filter(entry -> usernamesWithApplicationAccess.contains(entry.getUsername())).collect(Collectors.toList());
                } else {
                    // For ordinary keys the groups of all keys are united, so a user with access
                    // to any one listed application passes.
                    searchFilter.getApplicationAccess().forEach(applicationKey -> {
                        groupList.addAll(applicationAccessAdapter.getGroupsGivingAccess(applicationKey));
                    });
                    List<String> usersWithAccess;
                    // An empty group list skips the membership query, leaving only users with
                    // direct access for these keys.
                    if (groupList.isEmpty()) {
                        logger.warn("Group list for application access {} is empty in directory {}", String.join(",", searchFilter.getApplicationAccess()), directoryId);
                        usersWithAccess = new ArrayList<>();
                    } else {
                        usersWithAccess = searchGroupMemberships(directoryId, groupList);
                    }

                    searchFilter.getApplicationAccess().forEach(applicationKey -> {
                        usersWithAccess.addAll(applicationAccessAdapter.getUsersWithDirectAccess(applicationKey));
                    });

                    resultList = resultList.stream().filter(entry -> usersWithAccess.contains(entry.getUsername())).collect(Collectors.toList());
                }
            }
        }
        if (cancelHandle.isCancelled()) {
            logger.warn("Cancelled before filtering by groups in directory {}", directoryId);
            return null;
        }

        // A user passes when a direct member of at least one listed group, as the membership lists
        // of all groups are merged.
        if ((searchFilter.getInGroups() != null) && (!searchFilter.getInGroups().isEmpty())) {
            List<String> groupMembers = searchGroupMemberships(directoryId, searchFilter.getInGroups());
            resultList = resultList.stream().filter(e -> groupMembers.contains(e.getUsername())).collect(Collectors.toList());
        }
        if (cancelHandle.isCancelled()) {
            logger.warn("Cancelled before filtering by not-in-group in directory {}", directoryId);
            return null;
        }
        // A direct member of any listed group is removed.
        if ((searchFilter.getNotInGroups() != null) && (!searchFilter.getNotInGroups().isEmpty())) {
            List<String> groupMembers = searchGroupMemberships(directoryId, searchFilter.getNotInGroups());
            resultList = resultList.stream().filter(e -> !groupMembers.contains(e.getUsername())).collect(Collectors.toList());
        }

        if (cancelHandle.isCancelled()) {
            logger.warn("Cancelled before filtering by notTheseIds in directory {}", directoryId);
            return null;
        }
        if ((searchFilter.getExcludedUsernames() != null) && (!searchFilter.getExcludedUsernames().isEmpty())) {
            resultList = resultList.stream().filter(e -> !searchFilter.getExcludedUsernames().contains(e.getUsername())).collect(Collectors.toList());
        }

        if (cancelHandle.isCancelled()) {
            logger.warn("Cancelled before filtering by attribute in directory {}", directoryId);
            return null;
        }
        // Needs one findUserWithAttributesByName call per remaining entry, which is why this runs
        // last, after the cheaper filters have shrunk the list.
        if (searchFilter.hasAttributeFilter() || searchFilter.hasLastKnownActivity()) {
            List<UserSearchResultEntry> filtered = new ArrayList<>();
            for (UserSearchResultEntry entry : resultList) {
                try {
                    UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(directoryId, entry.getUsername());

                    // Every attribute filter must hold. The map holds only attributes that have at
                    // least one value, and a filter with no attribute names never matches, because
                    // anyMatch over an empty stream is false.
                    boolean matchedAttributeFilter = (searchFilter.hasAttributeFilter() && searchFilter.getAttributeFilters().stream().allMatch(attributeFilter -> {
                        Map<String, Set<String>> attributeMap = new HashMap<>();
                        for (String filterAttributeName : attributeFilter.getAttributeNames()) {
                            Set<String> values = userWithAttributes.getValues(filterAttributeName);
                            if (values != null && !values.isEmpty()) {
                                attributeMap.put(filterAttributeName, values);
                            }
                        }
                        return attributeFilter.getAttributeNames().stream().anyMatch(attributeName -> attributeFilter.test(attributeMap));
                    }));
                    boolean matchedLastKnownActivityPresent = false;
                    boolean matchedLastKnownActivityBefore = false;
                    boolean matchedLastKnownActivityOnOrAfter = false;
                    if (searchFilter.hasLastKnownActivity()) {
                        // Activity read from user attributes wins; the application-level timestamp
                        // is consulted only when the attribute value is not positive.
                        long lastKnownActivityFromAttribute = getLastKnownActivityFromAttribute(userWithAttributes);
                        if (lastKnownActivityFromAttribute > 0) {
                            matchedLastKnownActivityPresent = (searchFilter.getLastKnownActivityPresent() != null) && searchFilter.getLastKnownActivityPresent();
                            // Before is strict and OnOrAfter inclusive. Example: with an activity
                            // of 1000, a Before of 1000 fails while an OnOrAfter of 1000 passes.
                            matchedLastKnownActivityBefore = (searchFilter.getLastKnownActivityBefore() != null) && (lastKnownActivityFromAttribute < searchFilter.getLastKnownActivityBefore());
                            matchedLastKnownActivityOnOrAfter = (searchFilter.getLastKnownActivityOnOrAfter() != null) && (lastKnownActivityFromAttribute >= searchFilter.getLastKnownActivityOnOrAfter());
                        } else {
                            long lastActivityFromApplication = applicationAttributeAdapter.getLastAuthenticatedFromApplicationLevel(userWithAttributes);
                            if (lastActivityFromApplication > 0) {
                                matchedLastKnownActivityPresent = (searchFilter.getLastKnownActivityPresent() != null) && searchFilter.getLastKnownActivityPresent();
                                matchedLastKnownActivityBefore = (searchFilter.getLastKnownActivityBefore() != null) && (lastActivityFromApplication < searchFilter.getLastKnownActivityBefore());
                                matchedLastKnownActivityOnOrAfter = (searchFilter.getLastKnownActivityOnOrAfter() != null) && (lastActivityFromApplication >= searchFilter.getLastKnownActivityOnOrAfter());
                            } else {
                                // Without any activity, only a Present filter set to false can
                                // match, while Before and OnOrAfter stay false and reject the
                                // user.
                                matchedLastKnownActivityPresent = ((searchFilter.getLastKnownActivityPresent() != null) && !searchFilter.getLastKnownActivityPresent());
                            }
                        }
                    }

                    // AND-Combination of all Filters, if Filter not specified, set to true
                    if ((!searchFilter.hasAttributeFilter() || matchedAttributeFilter) && (searchFilter.getLastKnownActivityPresent() == null || matchedLastKnownActivityPresent)
                            && (searchFilter.getLastKnownActivityBefore() == null || matchedLastKnownActivityBefore)
                            && (searchFilter.getLastKnownActivityOnOrAfter() == null || matchedLastKnownActivityOnOrAfter)) {
                        filtered.add(entry);
                    }
                } catch (UserNotFoundException e) {
                    // A user listed by the page search but no longer found at lookup is dropped
                    // instead of failing the whole search.
                    logger.warn("User {} was not found in directory {} and is filtered out of the result.", entry.getUsername(), directoryId);
                }
            }
            resultList = filtered;
        }
        return resultList;
    }

    /**
     * Pages through every user of the directory with no restriction and returns their names; it is
     * also used to build the skip set between directories.
     */
    @Nonnull
    public Set<String> getAllUsernamesInDirectory(long directoryId, int batchSize) throws com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        Set<String> userNameList = new HashSet<>();
        int startIndex = 0;
        int lastBatchResultSize;
        do {
            EntityQuery<User> userQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).startingAt(startIndex).returningAtMost(batchSize);
            List<User> userList = directoryManager.searchUsers(directoryId, userQuery);

            // Collecting into a set merges equal names within a page, and the next start index
            // grows by this merged count.
            Set<String> listFromBatch = userList.stream().map(Principal::getName).collect(Collectors.toSet());
            userNameList.addAll(listFromBatch);

            lastBatchResultSize = listFromBatch.size();
            startIndex += lastBatchResultSize;
        } while (lastBatchResultSize == batchSize);
        return userNameList;
    }

    /**
     * Builds the query restriction: the text must appear in the username, email or display name,
     * and when an activity state is given the user's active flag must equal it. Returns null when
     * neither is set, which makes the caller query without a restriction.
     */
    @Nullable
    private SearchRestriction createRestriction(SearchFilter searchFilter) {
        List<SearchRestriction> searchRestrictions = new ArrayList<>();
        if (searchFilter.getBaseAttributesContain() != null) {
            searchRestrictions.add(Combine.anyOf(
                            Restriction.on(UserTermKeys.USERNAME).containing(searchFilter.getBaseAttributesContain()),
                            Restriction.on(UserTermKeys.EMAIL).containing(searchFilter.getBaseAttributesContain()),
                            Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchFilter.getBaseAttributesContain())
                    ));
        }
        if (searchFilter.getActivityState() != null) {
            searchRestrictions.add(Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(searchFilter.getActivityState()));
        }
        if (searchRestrictions.isEmpty()) {
            return null;
        }
        return Combine.allOf(searchRestrictions);
    }

    /**
     * Uses one membership query for all groups when the adapter allows it; otherwise it queries
     * each group on its own and merges the members.
     */
    private List<String> searchGroupMemberships(long directoryId, Collection<String> groupNames) throws com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        if (applicationAttributeAdapter.canSearchMembershipsForMultipleGroups()) {
            return searchGroupMembershipsWithSingleQuery(directoryId, groupNames);
        }
        // query each group on its own and merge the members without duplicates
        List<String> ret = new ArrayList<>();
        for (String groupName : groupNames) {
            logger.warn("Loading members of group {}", groupName);
            List<String> currentMembers = searchGroupMembershipsWithSingleQuery(directoryId, Collections.singleton(groupName));
            for (String member : currentMembers) {
                // The contains check keeps each member once even when they belong to several of
                // the groups.
                if (!ret.contains(member)) {
                    ret.add(member);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the names of direct user members of the given groups; an empty or null collection
     * returns an empty list without querying.
     */
    private List<String> searchGroupMembershipsWithSingleQuery(long directoryId, Collection<String> groupNames) throws com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        if (groupNames == null || groupNames.isEmpty()) {
            return new ArrayList<>();
        }
        // The names are copied to an array because withNames takes them as varargs.
        String[] groupNameArray = new String[groupNames.size()];
        groupNames.toArray(groupNameArray);
        // Asking for at most Integer.MAX_VALUE results returns the whole membership in one call
        // instead of paging.
        MembershipQuery<String> groupQuery = QueryBuilder.queryFor(String.class, EntityDescriptor.user())
                .childrenOf(EntityDescriptor.group())
                .withNames(groupNameArray)
                .returningAtMost(Integer.MAX_VALUE);
        return directoryManager.searchDirectGroupRelationships(directoryId, groupQuery);
    }

    /**
     * Takes the largest of three timestamp attributes, never lower than NO_TIMESTAMP_AVAILABLE.
     * Example: lastAuthenticated 500, no login.lastLoginMillis and lastActivityMillis 800 give
     * 800.
     */
    public long getLastKnownActivityFromAttribute(UserWithAttributes userWithAttributes) throws InvalidSearchFilterException {
        long retValue = AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
        retValue = Math.max(readLongAttribute(userWithAttributes, "lastAuthenticated"), retValue);
        retValue = Math.max(readLongAttribute(userWithAttributes, "login.lastLoginMillis"), retValue);
        retValue = Math.max(readLongAttribute(userWithAttributes, "lastActivityMillis"), retValue);
        return retValue;
    }

    /**
     * A missing attribute counts as NO_TIMESTAMP_AVAILABLE. A value that is not a long throws
     * InvalidSearchFilterException naming the key, user and directory, and this aborts the whole
     * search rather than skipping the user.
     */
    private long readLongAttribute(UserWithAttributes userWithAttributes, String key) throws InvalidSearchFilterException {
        String stringValue = userWithAttributes.getValue(key);
        if (stringValue == null) {
            return AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
        }
        try {
            return Long.parseLong(stringValue);
        } catch (NumberFormatException e) {
            throw new InvalidSearchFilterException("Could not parse long from " + stringValue + " read from key " + key + " on user " + userWithAttributes.getName() + " from directory " + userWithAttributes.getDirectoryId());
        }
    }
}

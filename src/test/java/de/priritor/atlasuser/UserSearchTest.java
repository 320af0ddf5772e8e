/*
 * Exercises the adapter's user search, mostly in a "jira" context, and by product for application
 * access and last known activity. It covers filters by directory, text, activity state, groups,
 * user names, attributes, application access and last activity, as well as sorting, paging and
 * cancelling. Results are compared as name lists. Directory -3 asks for every directory, while the
 * default search shows one user per name. The searcher bean is also driven directly in batches of
 * 2. Invalid filters and unknown directories are expected to throw.
 */
package de.priritor.atlasuser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.impl.SimpleCancelHandle;
import de.priritor.atlasuser.impl.user.CrowdApiAtlasUserAdapter;
import de.priritor.atlasuser.impl.user.SearchFilterBuilder;
import de.priritor.atlasuser.impl.user.StringAttributeFilter;
import de.priritor.atlasuser.impl.user.UserSearcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Seed: directory 1 admin, bob, carol, dave (inactive); directory 2 erin and a second bob. */
class UserSearchTest {

    /**
     * Each result becomes its name, or "-" when the Optional is empty, so an empty entry still
     * shows up in its place.
     */
    private static String names(Iterable<Optional<AtlasUser>> users) {
        List<String> names = new ArrayList<>();
        users.forEach(user -> names.add(user.map(AtlasUser::getName).orElse("-")));
        return names.toString();
    }

    /**
     * Searches through the adapter bean with the builder's filter, sorted by SortBy.name() and
     * with a fresh cancel handle, and returns the name list.
     */
    private static String search(AnnotationConfigApplicationContext context, SearchFilterBuilder filter) throws Exception {
        return names(context.getBean(AtlasUserAdapter.class).search(filter.build(), SortBy.name(), new SimpleCancelHandle()));
    }

    @Test
    void searchesWithEachFilterSortsPagesAndCancels() throws Exception {
        try (AnnotationConfigApplicationContext context = LibraryHost.start("jira", "8.5.0", LibraryHost.seed())) {
            AtlasUserAdapter adapter = context.getBean(AtlasUserAdapter.class);
            assertEquals("[admin, bob, carol, dave, erin]", search(context, SearchFilter.builder()));
            // Directory -3 returns both bobs, directory 1's before directory 2's, as the directory
            // ids gathered next confirm.
            Iterable<Optional<AtlasUser>> everyDirectory = adapter.search(SearchFilter.builder().directoryId(-3).build(), SortBy.name(), new SimpleCancelHandle());
            assertEquals("[admin, bob, bob, carol, dave, erin]", names(everyDirectory));
            List<Long> directories = new ArrayList<>();
            everyDirectory.forEach(user -> directories.add(user.get().getReference().getDirectoryId()));
            assertEquals("[1, 1, 2, 1, 1, 2]", directories.toString());
            assertEquals("[bob, erin]", search(context, SearchFilter.builder().directoryId(2)));

            // directory 2's bob matches "partner", but directory 1's bob shadows him unless every directory counts (-3)
            assertEquals("[erin]", search(context, SearchFilter.builder().baseAttributesContain("PARTNER")));
            assertEquals("[bob, erin]", search(context, SearchFilter.builder().directoryId(-3).baseAttributesContain("partner")));
            assertEquals("[admin]", search(context, SearchFilter.builder().baseAttributesContain("ada ad")));
            // activityState(false) selects the inactive users, which in this seed is dave alone.
            assertEquals("[dave]", search(context, SearchFilter.builder().activityState(false)));
            // inGroups matches members of users or partners, and notInGroups("users") leaves dave
            // and erin.
            assertEquals("[admin, bob, carol, erin]", search(context, SearchFilter.builder().inGroups("users", "partners")));
            assertEquals("[dave, erin]", search(context, SearchFilter.builder().notInGroups("users")));
            // Exclusion wins over inclusion: carol is named in both lists and is dropped.
            assertEquals("[bob, erin]", search(context, SearchFilter.builder().includedUsernames("bob", "carol", "erin").excludedUsernames("carol")));
            // The equality filter takes the value first and the attribute key second, and across
            // every directory only bob holds Sales.
            assertEquals("[bob]", search(context, SearchFilter.builder().directoryId(-3)
                    .attributeFilters(new StringAttributeFilter.EqualsStringAttributeFilter("Sales", "department"))));

            // the searcher itself, in batches of 2: the shadowing holds across batches
            UserSearcher searcher = context.getBean(UserSearcher.class);
            // Even in batches of 2 the searcher returns the same list as the adapter's full
            // search, with only one bob.
            assertEquals("[admin, bob, carol, dave, erin]", names(searcher.search(SearchFilter.builder().build(), SortBy.name(), new SimpleCancelHandle(), adapter, 2)));

            var byLastName = adapter.search(SearchFilter.builder().build(), new SortBy("ATTR_LASTNAME", false), new SimpleCancelHandle());
            assertEquals("[erin, carol, dave, bob, admin]", names(byLastName));
            // retrievePage takes a start index and a page size: (1, 2) gives entries 1 and 2,
            // carol and dave; (4, 2) gives only the last entry, admin; and (7, 2) starts past the
            // end and yields an empty page.
            assertEquals("[carol, dave]", names(byLastName.retrievePage(1, 2)));
            assertEquals("[admin]", names(byLastName.retrievePage(4, 2)));
            assertEquals("[]", names(byLastName.retrievePage(7, 2)));

            SimpleCancelHandle cancelled = new SimpleCancelHandle();
            // Cancelling before the search starts gives a result that reports itself cancelled and
            // holds no users.
            cancelled.cancel();
            var cancelledResult = adapter.search(SearchFilter.builder().build(), SortBy.name(), cancelled);
            assertTrue(cancelledResult.isCancelled());
            assertEquals(0, cancelledResult.size());
        }
    }

    /**
     * Each row gives the product, its version, the sorted application keys, one key to test, that
     * key's groups, the users with access and those without; ANY_APPLICATION must match the single
     * key's users and NO_APPLICATION the rest, while "fisheye" has no keys, so nobody has access.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "jira|8.5.0|[jira-core, jira-servicedesk, jira-software]|jira-software|[users]|[admin, bob, carol]|[dave, erin]",
            "confluence|7.4.0|[confluence]|confluence|[users]|[admin, bob, carol, erin]|[dave]",
            "bitbucket|6.10.0|[bitbucket]|bitbucket|[users]|[admin, bob, carol, erin]|[dave]",
            "bamboo|6.10.0|[bamboo]|bamboo|[users]|[admin, bob, carol]|[dave, erin]",
            "fisheye|4.8.0|[]|fisheye|[]|[]|[admin, bob, carol, dave, erin]"})
    void findsUsersByApplicationAccess(String product, String version, String keys, String key, String groups, String withAccess, String withoutAccess) throws Exception {
        try (AnnotationConfigApplicationContext context = LibraryHost.start(product, version, LibraryHost.seed())) {
            AtlasUserAdapter adapter = context.getBean(AtlasUserAdapter.class);
            // A TreeSet sorts the keys, so the printed string does not depend on the order of the
            // returned collection.
            assertEquals(keys, new TreeSet<>(adapter.getAvailableApplicationKeys()).toString());
            assertEquals(groups, adapter.getGroupsForApplicationAccess(key).toString());
            assertEquals(withAccess, search(context, SearchFilter.builder().applicationAccess(key)));
            assertEquals(withAccess, search(context, SearchFilter.builder().applicationAccess("ANY_APPLICATION")));
            assertEquals(withoutAccess, search(context, SearchFilter.builder().applicationAccess("NO_APPLICATION")));
        }
    }

    /** bob: attribute 1000 (and product login 9000, unused), carol 3000, dave 5000, admin: product login 1700000000000 only */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "jira|8.5.0|[bob, carol, dave]|[admin, erin]|[carol, dave]",
            "confluence|7.4.0|[admin, bob, carol, dave]|[erin]|[admin, carol, dave]",
            "bitbucket|6.10.0|[admin, bob, carol, dave]|[erin]|[admin, carol, dave]"})
    void findsUsersByLastKnownActivity(String product, String version, String present, String absent, String onOrAfter) throws Exception {
        // Which source counts differs by product: in "jira" admin has no activity, whereas in the
        // other two admin's product login counts; in all three bob's 1000 counts, not his 9000.
        ObjectNode seed = LibraryHost.seed();
        JsonNode users = seed.get("users");
        ((ObjectNode) users.get(1).get("attributes")).put("lastAuthenticated", "1000");
        ((ObjectNode) users.get(1)).put("lastLogin", 9000);
        ((ObjectNode) users.get(2)).putObject("attributes").put("login.lastLoginMillis", "3000");
        ((ObjectNode) users.get(3)).putObject("attributes").put("lastActivityMillis", "5000");
        try (AnnotationConfigApplicationContext context = LibraryHost.start(product, version, seed)) {
            assertEquals(present, search(context, SearchFilter.builder().lastKnownActivityPresent(true)));
            assertEquals(absent, search(context, SearchFilter.builder().lastKnownActivityPresent(false)));
            // bob at 1000 and carol at 3000 fall before 4000, while dave at 5000 and admin's login
            // of 1700000000000 do not, so every product gives the same two users.
            assertEquals("[bob, carol]", search(context, SearchFilter.builder().lastKnownActivityBefore(4000L)));
            // carol at exactly 3000 is included, so the lower bound counts as on-or-after rather
            // than strictly after.
            assertEquals(onOrAfter, search(context, SearchFilter.builder().lastKnownActivityOnOrAfter(3000L)));
        }
    }

    @Test
    void refusesInvalidFiltersAndUnknownDirectories() throws Exception {
        ObjectNode seed = LibraryHost.seed();
        ((ObjectNode) seed.get("users").get(4).get("attributes")).put("lastAuthenticated", "yesterday");
        try (AnnotationConfigApplicationContext context = LibraryHost.start("jira", "8.5.0", seed)) {
            // The special values NO_APPLICATION and ANY_APPLICATION may not be combined with a
            // real application key.
            assertThrows(InvalidSearchFilterException.class, () -> search(context, SearchFilter.builder().applicationAccess("NO_APPLICATION", "jira-core")));
            assertThrows(InvalidSearchFilterException.class, () -> search(context, SearchFilter.builder().applicationAccess("ANY_APPLICATION", "jira-core")));
            assertThrows(InvalidSearchFilterException.class, () -> search(context, SearchFilter.builder().lastKnownActivityPresent(true)));
            // Directory 99 is not in the seed, and the search throws instead of returning an empty
            // result.
            assertThrows(DirectoryNotFoundException.class, () -> search(context, SearchFilter.builder().directoryId(99)));
        }
    }

    @Test
    void namesTheSpecialAndTheProductsKeys() throws Exception {
        ObjectNode seed = LibraryHost.seed();
        seed.putObject("confluence").putObject("profileKeys").putArray("personal").add("phone").add("website");
        try (AnnotationConfigApplicationContext context = LibraryHost.start("confluence", "7.4.0", seed)) {
            // getKeys must list the special attributes first, in their own order, followed by the
            // CONFLUENCE.UD keys from the profile list, since list equality checks order.
            List<String> expected = new ArrayList<>(CrowdApiAtlasUserAdapter.SPECIAL_ATTRIBUTES);
            expected.add("CONFLUENCE.UD.phone");
            expected.add("CONFLUENCE.UD.website");
            assertEquals(expected, context.getBean(AtlasUserAdapter.class).getKeys());
        }
        // The same seed in "jira" adds no keys, so its "confluence" section has no effect there.
        try (AnnotationConfigApplicationContext context = LibraryHost.start("jira", "8.5.0", seed)) {
            assertEquals(CrowdApiAtlasUserAdapter.SPECIAL_ATTRIBUTES, context.getBean(AtlasUserAdapter.class).getKeys());
        }
    }
}

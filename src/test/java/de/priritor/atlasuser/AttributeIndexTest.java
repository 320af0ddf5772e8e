/*
 * Tests the attribute index that the adapter builds and the batch walk done by applyToAll, each
 * against a fresh "jira" context that LibraryHost starts from a seed the test may edit first. An
 * index maps each value of one attribute in a directory to the owner's external id, or to null.
 * readFirstUniqueUser can resolve a reference through such an index instead of the live store.
 * buildIndex is expected to refuse non-unique or non-searchable attributes and to return null for
 * ATTR_EMAIL or after a cancel. applyToAll is expected to visit every user across batches, stop on
 * cancel and keep going while it deletes the users it visits.
 */
package de.priritor.atlasuser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.SimpleAtlasUserStatusObject;
import de.priritor.atlasuser.impl.SimpleCancelHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.crowd.CrowdStore;

/** Seed: directory 1 admin, bob (department Sales), carol, dave; directory 2 erin and a second bob. */
class AttributeIndexTest {

    @Test
    void buildsAnIndexAndReadsAUserThroughIt() throws Exception {
        // Users 0 and 2 of the seed array get department values so that, together with bob's
        // Sales, three users of directory 1 carry distinct departments; putObject replaces any
        // attributes object those users already had.
        ObjectNode seed = LibraryHost.seed();
        ((ObjectNode) seed.get("users").get(0)).putObject("attributes").put("department", "IT");
        ((ObjectNode) seed.get("users").get(2)).putObject("attributes").put("department", "HR");
        try (AnnotationConfigApplicationContext context = LibraryHost.start("jira", "8.5.0", seed)) {
            AtlasUserAdapter adapter = context.getBean(AtlasUserAdapter.class);
            AttributeIndex index = adapter.buildIndex(1, "department", new SimpleAtlasUserStatusObject());
            // Copying into a TreeMap sorts the keys, so the string does not depend on the index
            // map's own order; HR maps to null because carol has no external id, which the next
            // read relies on.
            assertEquals("{HR=null, IT=ext-admin, Sales=ext-bob}", new TreeMap<>(index.getIndexMap()).toString());
            assertEquals("carol", adapter.readFirstUniqueUser(AtlasUserReference.create("department", "HR", 1), index)
                    .getResultingUser().get().getName(), "a user without external id");

            // only the index still knows bob as Sales
            context.getBean(CrowdStore.class).storeUserAttributes(1, "bob", Map.of("department", Set.of("Marketing")));
            AtlasUserReference sales = AtlasUserReference.create("department", "Sales", 1);
            // The index still maps Sales to ext-bob, so the read through it finds bob although the
            // store now says Marketing, while the same reference read without an index searches
            // the store and gets NOT_FOUND.
            assertEquals("bob", adapter.readFirstUniqueUser(sales, index).getResultingUser().get().getName());
            assertEquals(AtlasUserResult.ErrorType.NOT_FOUND, adapter.readFirstUniqueUser(sales).getErrorType());
        }
    }

    @Test
    void indexesOnlyUniqueSearchableAttributes() throws Exception {
        ObjectNode seed = LibraryHost.seed();
        ((ObjectNode) seed.get("users").get(2)).putObject("attributes").put("department", "Sales");
        try (AnnotationConfigApplicationContext context = LibraryHost.start("jira", "8.5.0", seed)) {
            AtlasUserAdapter adapter = context.getBean(AtlasUserAdapter.class);
            SimpleAtlasUserStatusObject status = new SimpleAtlasUserStatusObject();
            assertThrows(AttributeNotUniqueException.class, () -> adapter.buildIndex(1, "department", status));
            // ATTR_EMAIL yields null rather than an exception, and the same status object is
            // reused for each of these calls.
            assertNull(adapter.buildIndex(1, "ATTR_EMAIL", status));
            assertThrows(AttributeNotSearchableException.class, () -> adapter.buildIndex(1, "CONFLUENCE.UD.phone", status));
            // These two references come back as OPERATION_FAILED results instead of thrown
            // exceptions, unlike the buildIndex calls above.
            assertEquals(AtlasUserResult.ErrorType.OPERATION_FAILED,
                    adapter.readFirstUniqueUser(AtlasUserReference.create("JIRA.META.phone", "1", 1)).getErrorType());
            assertEquals(AtlasUserResult.ErrorType.OPERATION_FAILED,
                    adapter.readFirstUniqueUser(AtlasUserReference.create("lastAuthenticated", "1", -1)).getErrorType());
            // Once the shared status is cancelled, buildIndex returns null for directory 2 without
            // throwing.
            status.cancel();
            assertNull(adapter.buildIndex(2, "department", status));
        }
    }

    @Test
    void appliesAFunctionToEveryUserInBatchesEvenWhenItDeletesThem() throws Exception {
        try (AnnotationConfigApplicationContext context = LibraryHost.start("jira", "8.5.0", LibraryHost.seed())) {
            AtlasUserAdapter adapter = context.getBean(AtlasUserAdapter.class);
            List<String> seen = new ArrayList<>();
            adapter.applyToAll(1, (user, status) -> {
                seen.add(user.getName());
                return Optional.empty();
            }, new SimpleAtlasUserStatusObject(), 2);
            // With a batch size of 2 the four users arrive over two batches yet in one unbroken
            // order.
            assertEquals("[admin, bob, carol, dave]", seen.toString());

            // cancelled after the second user, in the middle of a batch of 3
            seen.clear();
            adapter.applyToAll(1, (user, status) -> {
                seen.add(user.getName());
                if (seen.size() == 2) {
                    status.cancel();
                }
                return Optional.empty();
            }, new SimpleAtlasUserStatusObject(), 3);
            // Only admin and bob are seen, so the rest of that batch of 3 is skipped once the
            // status handed to the callback is cancelled.
            assertEquals("[admin, bob]", seen.toString());

            seen.clear();
            SimpleAtlasUserStatusObject deleting = new SimpleAtlasUserStatusObject();
            adapter.applyToAll(1, (user, status) -> {
                seen.add(user.getName());
                // Each visited user is deleted through its own reference while the walk is still
                // running; the result is added to the status and also returned.
                AtlasUserResult result = adapter.delete(user.getReference());
                status.add(result);
                return Optional.of(result);
            }, deleting, 2);
            assertEquals("[admin, bob, carol, dave]", seen.toString());
            // The status counts the four deletions it was given, and a search of directory 1
            // afterwards finds no user left.
            assertEquals(4, deleting.getDeletedCount());
            assertEquals(0, adapter.search(SearchFilter.builder().directoryId(1).build(), SortBy.name(), new SimpleCancelHandle()).size());
        }
    }
}

/*
 * Exercises AtlasUserAdapter across creating, reading, updating, deleting, and copying or moving
 * users between directories. Each test starts a Spring context with LibraryHost.start for a
 * product and version over LibraryHost.seed, which it sometimes edits first. It takes the adapter,
 * and sometimes the CrowdStore, from that context to check what was stored. Users are described
 * with AtlasUserBuilder: findBy and in give the lookup reference, and with adds attribute values.
 * The adapter answers with an AtlasUserResult that carries the operation, error type, messages,
 * initial user, resulting user and diff.
 */
package de.priritor.atlasuser;

import static de.priritor.atlasuser.api.user.AtlasUserResult.ErrorType.NOT_FOUND;
import static de.priritor.atlasuser.api.user.AtlasUserResult.ErrorType.NOT_UNIQUE;
import static de.priritor.atlasuser.api.user.AtlasUserResult.ErrorType.OPERATION_FAILED;
import static de.priritor.atlasuser.api.user.AtlasUserResult.ErrorType.VALIDATION_FAILED;
import static de.priritor.atlasuser.api.user.AtlasUserResult.Operation.ADDED;
import static de.priritor.atlasuser.api.user.AtlasUserResult.Operation.DELETED;
import static de.priritor.atlasuser.api.user.AtlasUserResult.Operation.NOT_MODIFIED;
import static de.priritor.atlasuser.api.user.AtlasUserResult.Operation.UPDATED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserAdapter.CopyBehaviour;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.crowd.CrowdStore;

class AtlasUserAdapterTest {

    /**
     * The lookup is by ATTR_NAME in the given directory, and the same name is also set as the
     * ATTR_NAME value.
     */
    static AtlasUserBuilder user(String name, long directoryId) {
        return AtlasUser.builder().findBy("ATTR_NAME", name).in(directoryId).with("ATTR_NAME", name);
    }

    static AtlasUserBuilder newUser(String name, long directoryId) {
        // Adds an email derived from the name and a first name. Without the email, or without both
        // first and last name, a create fails validation.
        return user(name, directoryId).with("ATTR_EMAIL", name + "@example.com").with("ATTR_FIRSTNAME", "New");
    }

    static AtlasUserResult create(AtlasUserAdapter adapter, AtlasUserBuilder user) {
        return adapter.createAndReturnBuilder(user.build(), 1L, null).build();
    }

    static AtlasUserResult read(AtlasUserAdapter adapter, String attribute, String value, long directoryId) {
        // A directoryId of -1 reads across all directories; any other id limits the read to that
        // directory, as the two bobs in directories 1 and 2 show.
        return adapter.readFirstUniqueUser(AtlasUserReference.create(attribute, value, directoryId));
    }

    /** "name (email)" of the user read, or the error type */
    static String found(AtlasUserResult result) {
        // Gives "name (email)" for a found user, with empty parentheses when there is no email;
        // otherwise it gives the error type's name, so both outcomes compare as one string.
        return result.getResultingUser().map(u -> u.getName() + " (" + u.get("ATTR_EMAIL").orElse("") + ")")
                .orElse(result.getErrorType().toString());
    }

    private static AtlasUserResult createOrUpdate(AtlasUserAdapter adapter, AtlasUserBuilder user, CopyBehaviour copy) {
        return adapter.createOrUpdateAndReturnBuilder(user.build(), copy, 1L, null).build();
    }

    @Test
    void createsAUserWithGroupsAttributesAndPassword() throws Exception {
        try (AnnotationConfigApplicationContext host = LibraryHost.start("jira", "8.5.0", LibraryHost.seed())) {
            AtlasUserAdapter adapter = host.getBean(AtlasUserAdapter.class);
            // Groups, a custom attribute, a Jira property and a password all go in with the
            // create, and the password is then checked by authenticating against the CrowdStore.
            AtlasUserResult result = create(adapter, newUser("frank", 1).with("ATTR_GROUPS", "users", "fresh")
                    .with("ATTR_PASSWORD", "secret").with("department", "HR").with("JIRA.PROP.phone", "123"));
            assertEquals(ADDED, result.getOperation(), result.getMessages().toString());
            AtlasUser frank = result.getResultingUser().orElseThrow();
            // The unknown group fresh is created by default, so frank ends up in both groups.
            assertEquals(Set.of("users", "fresh"), frank.getAttributeValues("ATTR_GROUPS"));
            assertEquals(Set.of("HR"), frank.getAttributeValues("department"));
            assertEquals(Set.of("123"), frank.getAttributeValues("JIRA.PROP.phone"));
            assertTrue(host.getBean(CrowdStore.class).authenticate("frank", "secret"));

            // groups are not created when not asked, unless another directory has them
            AtlasUser gina = create(adapter, newUser("gina", 1).with("ATTR_GROUPS", "partners", "ghost")
                    .with("ATTR_IS_CREATE_GROUPS", "false")).getResultingUser().orElseThrow();
            // partners is kept because another directory has it, while ghost is dropped because
            // group creation was turned off.
            assertEquals(Set.of("partners"), gina.getAttributeValues("ATTR_GROUPS"));

            // bob already exists in directory 1, so creating him again is refused as NOT_UNIQUE.
            assertEquals(NOT_UNIQUE, create(adapter, newUser("bob", 1)).getErrorType());
        }
    }

    @Test
    void validatesUsersToCreateWithJirasNameLimit() throws Exception {
        // On Jira 61 characters fail validation and 60 pass, while Confluence accepts all 61.
        String longName = "n".repeat(61);
        try (AnnotationConfigApplicationContext host = LibraryHost.start("jira", "8.5.0", LibraryHost.seed())) {
            AtlasUserAdapter adapter = host.getBean(AtlasUserAdapter.class);
            assertEquals(VALIDATION_FAILED, create(adapter, newUser("frank", 1).without("ATTR_EMAIL")).getErrorType());
            assertEquals(VALIDATION_FAILED, create(adapter, newUser("frank", 1).without("ATTR_FIRSTNAME")).getErrorType());
            assertEquals(ADDED, create(adapter, newUser("frank", 1).without("ATTR_FIRSTNAME").with("ATTR_LASTNAME", "L")).getOperation());
            assertEquals(VALIDATION_FAILED, create(adapter, newUser(longName, 1)).getErrorType());
            assertEquals(ADDED, create(adapter, newUser(longName.substring(1), 1)).getOperation());
        }
        try (AnnotationConfigApplicationContext host = LibraryHost.start("confluence", "7.4.0", LibraryHost.seed())) {
            assertEquals(ADDED, create(host.getBean(AtlasUserAdapter.class), newUser(longName, 1)).getOperation());
        }
    }

    @Test
    void readsUsersByEveryKindOfReference() throws Exception {
        ObjectNode seed = LibraryHost.seed();
        // Gives bob a Jira user key so ATTR_USER_KEY can find him. putObject replaces any jira
        // section the seed had.
        seed.putObject("jira").putObject("userKeys").put("bob", "JIRAUSER10100");
        try (AnnotationConfigApplicationContext host = LibraryHost.start("jira", "8.5.0", seed)) {
            AtlasUserAdapter adapter = host.getBean(AtlasUserAdapter.class);
            // Directory 2 holds another bob with a partner email, so the directory id decides
            // which one is read.
            assertEquals("bob (bob@partner.example)", found(read(adapter, "ATTR_NAME", "bob", 2)));
            assertEquals("erin (erin@partner.example)", found(read(adapter, "ATTR_ID", "ext-erin", -1)));
            assertEquals("erin (erin@partner.example)", found(read(adapter, "ATTR_EMAIL", "erin@partner.example", -1)));
            assertEquals("bob (bob@example.com)", found(read(adapter, "department", "Sales", -1)));
            assertEquals("bob (bob@example.com)", found(read(adapter, "ATTR_USER_KEY", "JIRAUSER10100", -1)));
            // a unique identifier takes the first directory that has the user
            assertEquals("bob (bob@example.com)", found(read(adapter, "ATTR_NAME", "bob", -1)));
            // the index maps the value to the external id, the directory is not searched for the attribute
            AttributeIndex index = new AttributeIndex("employeeNumber", Map.of("E-7", "ext-bob"), Map.of());
            assertEquals("bob (bob@example.com)", found(adapter.readFirstUniqueUser(AtlasUserReference.create("employeeNumber", "E-7", 1), index)));
            // E-8 has no entry in the index, so the read reports NOT_FOUND.
            assertEquals("NOT_FOUND", found(adapter.readFirstUniqueUser(AtlasUserReference.create("employeeNumber", "E-8", 1), index)));
        }
    }

    @Test
    void readFailsForAmbiguousMissingAndUnsearchableReferences() throws Exception {
        ObjectNode seed = LibraryHost.seed();
        // dave (inactive, directory 1) and bob of directory 2 share bob's email
        ((ObjectNode) seed.at("/users/3")).put("email", "bob@example.com");
        ((ObjectNode) seed.at("/users/5")).put("email", "bob@example.com");
        try (AnnotationConfigApplicationContext host = LibraryHost.start("jira", "8.5.0", seed)) {
            AtlasUserAdapter adapter = host.getBean(AtlasUserAdapter.class);
            // in one directory the only active user wins, across directories two are one too many
            assertEquals("bob (bob@example.com)", found(read(adapter, "ATTR_EMAIL", "bob@example.com", 1)));
            assertEquals("NOT_UNIQUE", found(read(adapter, "ATTR_EMAIL", "bob@example.com", -1)));
            // An unknown user key across all directories is NOT_FOUND. Reading by user key in one
            // directory, by a Jira property or by password ends in OPERATION_FAILED instead.
            assertEquals("NOT_FOUND", found(read(adapter, "ATTR_NAME", "nobody", -1)));
            assertEquals("NOT_FOUND", found(read(adapter, "ATTR_USER_KEY", "nokey", -1)));
            assertEquals("OPERATION_FAILED", found(read(adapter, "ATTR_USER_KEY", "bob", 1)));
            assertEquals("OPERATION_FAILED", found(read(adapter, "JIRA.PROP.phone", "123", -1)));
            assertEquals("OPERATION_FAILED", found(read(adapter, "ATTR_PASSWORD", "bob", 1)));
        }
    }

    @Test
    void updatesNamesEmailGroupsPasswordAndAttributes() throws Exception {
        ObjectNode seed = LibraryHost.seed();
        ((ObjectNode) seed.at("/users/1/attributes")).putArray("cost").add("42");
        try (AnnotationConfigApplicationContext host = LibraryHost.start("jira", "8.5.0", seed)) {
            AtlasUserAdapter adapter = host.getBean(AtlasUserAdapter.class);
            CrowdStore crowd = host.getBean(CrowdStore.class);
            // bob joins group old. After the update his groups are users, kept through the us.*
            // pattern, and fresh, which was added; old, neither listed nor matching, is gone.
            crowd.addUserToGroup("bob", "old");
            // The user is found by external id in directory 1 and renamed to robert through
            // ATTR_NEW_NAME.
            AtlasUserResult result = adapter.update(AtlasUser.builder().findBy("ATTR_ID", "ext-bob").in(1)
                    .with("ATTR_NEW_NAME", "robert").with("ATTR_FIRSTNAME", "Rob").with("ATTR_LASTNAME", "Smith")
                    .with("ATTR_FULLNAME", "Rob Smith").with("ATTR_EMAIL", "rob@example.com")
                    .with("ATTR_GROUPS", "fresh").with("ATTR_GROUPS_TO_KEEP", "us.*").with("ATTR_PASSWORD", "new")
                    .with("department", "HR").with("site", "Berlin").with("cost").with("JIRA.PROP.phone", "123").build());
            assertEquals(UPDATED, result.getOperation(), result.getMessages().toString());
            // The initial user holds the state before the update, still named bob.
            assertEquals("bob", result.getInitialUser().orElseThrow().getName());
            AtlasUser robert = result.getResultingUser().orElseThrow();
            assertEquals("robert (rob@example.com)", found(result));
            assertEquals("Rob/Smith/Rob Smith", robert.get("ATTR_FIRSTNAME").get() + "/" + robert.get("ATTR_LASTNAME").get()
                    + "/" + robert.get("ATTR_FULLNAME").get());
            assertEquals(Set.of("users", "fresh"), robert.getAttributeValues("ATTR_GROUPS"));
            assertEquals("[HR][Berlin][][123]", "" + robert.getAttributeValues("department") + robert.getAttributeValues("site")
                    + robert.getAttributeValues("cost") + robert.getAttributeValues("JIRA.PROP.phone"));
            assertTrue(crowd.authenticate("robert", "new"));
            // The diff names changed attribute paths such as /attributes/ATTR_NAME for the rename
            // and /attributes/cost for the cleared value.
            String diff = result.getDiff().orElseThrow().toString();
            assertTrue(diff.contains("/attributes/ATTR_NAME") && diff.contains("/attributes/cost"), diff);

            // active only changes unless ignored
            AtlasUserResult ignored = adapter.update(user("robert", 1).active(false).with("ATTR_IS_IGNORE_ACTIVE_ON_UPDATE", "true").build());
            assertEquals(NOT_MODIFIED, ignored.getOperation());
            // Without the ignore flag the same request deactivates robert in the Crowd store.
            assertEquals(UPDATED, adapter.update(user("robert", 1).active(false).build()).getOperation());
            assertFalse(crowd.findUser("robert").isActive());
        }
    }

    @Test
    void jiraRenamesOnlyToNamesWithoutAKey() throws Exception {
        try (AnnotationConfigApplicationContext host = LibraryHost.start("jira", "8.5.0", LibraryHost.seed())) {
            AtlasUserAdapter adapter = host.getBean(AtlasUserAdapter.class);
            // erin already exists, so renaming bob to erin fails validation; robert is free, so
            // that rename succeeds.
            assertEquals(VALIDATION_FAILED, adapter.update(user("bob", 1).with("ATTR_NEW_NAME", "erin").build()).getErrorType());
            assertEquals(UPDATED, adapter.update(user("bob", 1).with("ATTR_NEW_NAME", "robert").build()).getOperation());
        }
    }

    @ParameterizedTest
    @CsvSource({"confluence,7.4.0", "bitbucket,6.10.0", "bamboo,6.10.0", "fisheye,4.8.0"})
    void otherProductsRefuseRenaming(String product, String version) throws Exception {
        try (AnnotationConfigApplicationContext host = LibraryHost.start(product, version, LibraryHost.seed())) {
            AtlasUserAdapter adapter = host.getBean(AtlasUserAdapter.class);
            // Outside Jira, renaming fails validation and bob stays readable under his old name.
            assertEquals(VALIDATION_FAILED, adapter.update(user("bob", 1).with("ATTR_NEW_NAME", "robert").build()).getErrorType());
            assertEquals("bob (bob@example.com)", found(read(adapter, "ATTR_NAME", "bob", 1)));
        }
    }

    @Test
    void deletesAUser() throws Exception {
        try (AnnotationConfigApplicationContext host = LibraryHost.start("jira", "8.5.0", LibraryHost.seed())) {
            AtlasUserAdapter adapter = host.getBean(AtlasUserAdapter.class);
            // Deleting by external id removes bob of directory 1. findUser afterwards returns the
            // bob with the partner email, and a second delete of the same reference reports
            // NOT_FOUND.
            AtlasUserResult result = adapter.delete(AtlasUserReference.create("ATTR_ID", "ext-bob", 1));
            assertEquals(DELETED, result.getOperation());
            assertEquals("bob", result.getInitialUser().orElseThrow().getName());
            assertEquals("bob@partner.example", host.getBean(CrowdStore.class).findUser("bob").getEmailAddress());
            assertEquals(NOT_FOUND, adapter.delete(AtlasUserReference.create("ATTR_ID", "ext-bob", 1)).getErrorType());
        }
    }

    @Test
    void readOnlyDirectoriesLeaveMessagesButTheVendorsOwnTypeTakesNewUsers() throws Exception {
        ObjectNode seed = LibraryHost.seed();
        ((ObjectNode) seed.at("/directories/0")).put("readOnly", true);
        ((ObjectNode) seed.at("/directories/1")).put("readOnly", true).put("implementationClass", "de.priritor.directory.AtlasUserDirectory");
        try (AnnotationConfigApplicationContext host = LibraryHost.start("jira", "8.5.0", seed)) {
            AtlasUserAdapter adapter = host.getBean(AtlasUserAdapter.class);
            // The update still succeeds: two messages mention read only, and bob's first name,
            // groups and department are unchanged.
            AtlasUserResult result = adapter.update(user("bob", 1).with("ATTR_FIRSTNAME", "Rob").with("ATTR_GROUPS", "fresh")
                    .with("department", "HR").build());
            assertTrue(result.isSuccess());
            assertEquals(2, result.getMessages().orElseThrow().stream().filter(m -> m.contains("read only")).count());
            AtlasUser bob = result.getResultingUser().orElseThrow();
            assertEquals("Bob [users] [HR]", bob.get("ATTR_FIRSTNAME").get() + " " + bob.getAttributeValues("ATTR_GROUPS")
                    + " " + bob.getAttributeValues("department"));
            AtlasUserResult password = adapter.update(user("bob", 1).with("ATTR_PASSWORD", "new").build());
            // A password change alone ends as OPERATION_FAILED with NOT_MODIFIED, and delete and
            // create in directory 1 fail in the same way.
            assertEquals("OPERATION_FAILED NOT_MODIFIED", password.getErrorType() + " " + password.getOperation());
            assertEquals(OPERATION_FAILED, adapter.delete(AtlasUserReference.create("ATTR_NAME", "bob", 1)).getErrorType());
            assertEquals(OPERATION_FAILED, create(adapter, newUser("frank", 1)).getErrorType());

            // the vendor's own directory type writes new users itself; its groups stay read-only
            AtlasUserResult hank = create(adapter, newUser("hank", 2).with("ATTR_GROUPS", "partners"));
            assertEquals(ADDED, hank.getOperation());
            // hank is added without the partners group, and his first message explains that it is
            // read only.
            assertEquals(Set.of(), hank.getResultingUser().orElseThrow().getAttributeValues("ATTR_GROUPS"));
            assertTrue(hank.getMessages().orElseThrow().get(0).contains("read only"));
        }
    }

    @Test
    void createOrUpdateCopiesOrMovesUsersMissingInTheTargetDirectory() throws Exception {
        try (AnnotationConfigApplicationContext host = LibraryHost.start("jira", "8.5.0", LibraryHost.seed())) {
            AtlasUserAdapter adapter = host.getBean(AtlasUserAdapter.class);
            // erin already exists in directory 2, so MOVE just updates her there.
            assertEquals(UPDATED, createOrUpdate(adapter, newUser("erin", 2), CopyBehaviour.MOVE).getOperation());

            // carol is copied from directory 1 into directory 2. Her full name Carol Legacy comes
            // along from the initial user, and her groups become the requested partners plus
            // users, kept by the us.* pattern.
            AtlasUserResult copied = createOrUpdate(adapter, newUser("carol", 2).with("ATTR_GROUPS", "partners")
                    .with("ATTR_GROUPS_TO_KEEP", "us.*"), CopyBehaviour.COPY);
            assertEquals(ADDED, copied.getOperation(), copied.getMessages().toString());
            assertEquals(1, copied.getInitialUser().orElseThrow().getReference().getDirectoryId());
            AtlasUser carol = read(adapter, "ATTR_NAME", "carol", 2).getResultingUser().orElseThrow();
            assertEquals("Carol Legacy", carol.get("ATTR_FULLNAME").get());
            assertEquals(Set.of("partners", "users"), carol.getAttributeValues("ATTR_GROUPS"));
            // COPY leaves the original in directory 1.
            assertTrue(read(adapter, "ATTR_NAME", "carol", 1).isSuccess());

            // MOVE adds dave to directory 2 and deletes him from directory 1, as the
            // remove-in-other result reports.
            AtlasUserResult moved = createOrUpdate(adapter, newUser("dave", 2), CopyBehaviour.MOVE);
            assertEquals(DELETED, moved.getRemoveInOtherResult().orElseThrow().getOperation());
            assertEquals("NOT_FOUND", found(read(adapter, "ATTR_NAME", "dave", 1)));
            assertTrue(read(adapter, "ATTR_NAME", "dave", 2).isSuccess());

            // an admin is copied, not moved; ATTR_IS_KEEP_GROUPS takes all its groups along
            AtlasUserResult admin = createOrUpdate(adapter, newUser("admin", 2).with("ATTR_IS_KEEP_GROUPS", "true"), CopyBehaviour.MOVE);
            // For admin the remove-in-other result is NOT_MODIFIED, and both of its groups come
            // along to directory 2.
            assertEquals(NOT_MODIFIED, admin.getRemoveInOtherResult().orElseThrow().getOperation());
            assertEquals(Set.of("administrators", "users"), admin.getResultingUser().orElseThrow().getAttributeValues("ATTR_GROUPS"));
            assertTrue(read(adapter, "ATTR_NAME", "admin", 1).isSuccess());
        }
    }
}

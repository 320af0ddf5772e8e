/*
 * Checks how the adapter maps each product's own user data onto prefixed attribute keys, starting
 * one context per product and version with seed sections the test adds. For "jira" it covers user
 * properties read and written as JIRA.PROP keys. For "confluence" it covers CONFLUENCE.UD keys
 * from the profile key list, CONFLUENCE.CP content properties, last-authenticated values and
 * creating a user with a chosen key. For "bitbucket" and "bamboo" it checks the form ATTR_USER_KEY
 * takes. The helpers create, found, newUser, read and user come from AtlasUserAdapterTest.
 */
package de.priritor.atlasuser;

import static de.priritor.atlasuser.AtlasUserAdapterTest.create;
import static de.priritor.atlasuser.AtlasUserAdapterTest.found;
import static de.priritor.atlasuser.AtlasUserAdapterTest.newUser;
import static de.priritor.atlasuser.AtlasUserAdapterTest.read;
import static de.priritor.atlasuser.AtlasUserAdapterTest.user;
import static de.priritor.atlasuser.api.user.AtlasUserResult.ErrorType.VALIDATION_FAILED;
import static de.priritor.atlasuser.api.user.AtlasUserResult.Operation.UPDATED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ProductAttributesTest {

    @Test
    void jiraMapsPropertiesToJiraMetaUserProperties() throws Exception {
        ObjectNode seed = LibraryHost.seed();
        // Only the jira.meta.team property carries the prefix that surfaces as JIRA.PROP.team;
        // "other" must not appear, since exactly one key starting with JIRA. is counted.
        seed.putObject("jira").putObject("userProperties").putObject("bob").put("jira.meta.team", "A").put("other", "x");
        try (AnnotationConfigApplicationContext host = LibraryHost.start("jira", "8.5.0", seed)) {
            AtlasUserAdapter adapter = host.getBean(AtlasUserAdapter.class);
            AtlasUser bob = read(adapter, "ATTR_NAME", "bob", 1).getResultingUser().orElseThrow();
            assertEquals(Set.of("A"), bob.getAttributeValues("JIRA.PROP.team"));
            assertEquals(1, bob.getAttributeKeys().stream().filter(key -> key.startsWith("JIRA.")).count());

            // with("JIRA.PROP.team") with no value is expected to clear team while phone is newly
            // set, so the returned user prints [] for team and [123] for phone.
            AtlasUserResult result = adapter.update(user("bob", 1).with("JIRA.PROP.team").with("JIRA.PROP.phone", "123").build());
            assertEquals(UPDATED, result.getOperation());
            bob = result.getResultingUser().orElseThrow();
            assertEquals("[][123]", "" + bob.getAttributeValues("JIRA.PROP.team") + bob.getAttributeValues("JIRA.PROP.phone"));
        }
    }

    @Test
    void confluenceKeepsUserDetailsContentPropertiesKeysAndLastLogin() throws Exception {
        ObjectNode seed = LibraryHost.seed();
        // The personal profile key list makes phone and position known as CONFLUENCE.UD keys,
        // which getKeys must then include.
        seed.putObject("confluence").putObject("profileKeys").putArray("personal").add("phone").add("position");
        try (AnnotationConfigApplicationContext host = LibraryHost.start("confluence", "7.4.0", seed)) {
            AtlasUserAdapter adapter = host.getBean(AtlasUserAdapter.class);
            assertTrue(adapter.getKeys().containsAll(Set.of("CONFLUENCE.UD.phone", "CONFLUENCE.UD.position")));

            // A 300-character phone is not refused: the update still reports UPDATED and the
            // stored value comes back cut to 254 characters.
            AtlasUserResult result = adapter.update(user("bob", 1).with("CONFLUENCE.UD.phone", "1".repeat(300))
                    .with("CONFLUENCE.CP.about", "hi").build());
            assertEquals(UPDATED, result.getOperation());
            AtlasUser bob = result.getResultingUser().orElseThrow();
            assertEquals(254, bob.get("CONFLUENCE.UD.phone").orElseThrow().length());
            UserAccessor users = host.getBean(UserAccessor.class);
            ContentPropertyManager contentProperties = host.getBean(ContentPropertyManager.class);
            PersonalInformationManager personalInformation = host.getBean(PersonalInformationManager.class);
            // The CP value is read straight from the content property manager on bob's personal
            // information, showing where the adapter keeps it.
            assertEquals("hi", contentProperties.getTextProperty(personalInformation.getOrCreatePersonalInformation(users.getUserByName("bob")), "about"));
            // Naming both keys without values removes them: the content property reads null and a
            // fresh read shows the phone attribute empty.
            adapter.update(user("bob", 1).with("CONFLUENCE.UD.phone").with("CONFLUENCE.CP.about").build());
            assertNull(contentProperties.getTextProperty(personalInformation.getOrCreatePersonalInformation(users.getUserByName("bob")), "about"));
            assertTrue(read(adapter, "ATTR_NAME", "bob", 1).getResultingUser().orElseThrow().get("CONFLUENCE.UD.phone").isEmpty());

            String bobsKey = bob.get("ATTR_USER_KEY").orElseThrow();
            // Directory -1 is used for lookups by user key; found renders a result as name plus
            // email, or as the error type name when nothing is found.
            assertEquals("bob (bob@example.com)", found(read(adapter, "ATTR_USER_KEY", bobsKey, -1)));
            AtlasUser admin = read(adapter, "ATTR_NAME", "admin", 1).getResultingUser().orElseThrow();
            // For admin the product's own last login time, 1700000000000, is also the consolidated
            // last-authentication value.
            assertEquals("1700000000000 1700000000000", admin.get("ATTR_CONFLUENCE_LAST_AUTHENTICATED").get() + " "
                    + admin.get("ATTR_LAST_AUTH_CONSOLIDATED").get());

            // a new user with a given key: it lands in user_mapping, where the user accessor finds it
            AtlasUserResult frank = create(adapter, newUser("frank", 1).with("CONFLUENCE.createWithThisKey", "key-frank"));
            // The key given through CONFLUENCE.createWithThisKey becomes frank's ATTR_USER_KEY,
            // and a lookup by that key with directory -1 finds him.
            assertEquals("key-frank", frank.getResultingUser().orElseThrow().get("ATTR_USER_KEY").orElseThrow());
            assertEquals("frank (frank@example.com)", found(read(adapter, "ATTR_USER_KEY", "key-frank", -1)));
            // An empty key fails validation, and the read by name afterwards shows gina was not
            // created at all.
            assertEquals(VALIDATION_FAILED, create(adapter, newUser("gina", 1).with("CONFLUENCE.createWithThisKey", "")).getErrorType());
            assertEquals("NOT_FOUND", found(read(adapter, "ATTR_NAME", "gina", -1)));
        }
    }

    @Test
    void bitbucketKeysUsersByIdWithLastAuthenticationAndBambooByName() throws Exception {
        try (AnnotationConfigApplicationContext host = LibraryHost.start("bitbucket", "6.10.0", LibraryHost.seed())) {
            AtlasUserAdapter adapter = host.getBean(AtlasUserAdapter.class);
            AtlasUser admin = read(adapter, "ATTR_NAME", "admin", 1).getResultingUser().orElseThrow();
            // In "bitbucket" the last-authenticated value comes from the product, and the user key
            // is expected to be all digits yet still work for lookups.
            assertEquals("1700000000000", admin.get("ATTR_BITBUCKET_LAST_AUTHENTICATED").orElseThrow());
            String key = admin.get("ATTR_USER_KEY").orElseThrow();
            assertTrue(key.matches("\\d+"), key);
            assertEquals("admin (admin@example.com)", found(read(adapter, "ATTR_USER_KEY", key, -1)));
        }
        try (AnnotationConfigApplicationContext host = LibraryHost.start("bamboo", "6.10.0", LibraryHost.seed())) {
            AtlasUserAdapter adapter = host.getBean(AtlasUserAdapter.class);
            // In "bamboo" the user key is the user name itself, so directory 2's bob has key bob
            // and a lookup by key bob with directory -1 finds a bob.
            assertEquals(Set.of("bob"), read(adapter, "ATTR_NAME", "bob", 2).getResultingUser().orElseThrow().getAttributeValues("ATTR_USER_KEY"));
            assertEquals("bob (bob@example.com)", found(read(adapter, "ATTR_USER_KEY", "bob", -1)));
        }
    }
}

/*
 * Tests the order that UserSearchResultEntryComparator gives search entries built from Crowd user
 * templates. One helper builds an entry from a name, display name, directory id, directory order
 * and SortBy. The other sorts the entries and turns each into "username@directoryId". Sorting by
 * name ignores case and breaks ties by directory order. Sorting by another attribute uses that
 * attribute's value.
 */
package de.priritor.atlasuser.impl.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.crowd.model.user.UserTemplateWithAttributes;

import de.priritor.atlasuser.api.user.SortBy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class UserSearchResultEntryTest {

    private static UserSearchResultEntry entry(String name, String displayName, long directoryId, int directoryOrder, SortBy sortBy) {
        UserTemplateWithAttributes user = new UserTemplateWithAttributes(name, directoryId);
        user.setDisplayName(displayName);
        return new UserSearchResultEntry(user, directoryOrder, sortBy);
    }

    /**
     * The directory id is kept in each string so that equal usernames from different directories
     * can still be told apart.
     */
    private static List<String> sorted(boolean ascending, UserSearchResultEntry... entries) {
        List<UserSearchResultEntry> list = new ArrayList<>(Arrays.asList(entries));
        list.sort(new UserSearchResultEntry.UserSearchResultEntryComparator(ascending));
        return list.stream().map(e -> e.getUsername() + "@" + e.getDirectoryId()).collect(Collectors.toList());
    }

    @Test
    void sortsByNameIgnoringCaseThenByDirectoryOrder() {
        SortBy byName = SortBy.name();
        UserSearchResultEntry bobFirstDir = entry("bob", null, 10, 0, byName);
        UserSearchResultEntry bobSecondDir = entry("bob", null, 20, 1, byName);
        UserSearchResultEntry ada = entry("Ada", null, 20, 1, byName);
        UserSearchResultEntry carl = entry("carl", null, 10, 0, byName);

        // Ascending order puts "Ada" before "bob" despite the capital A. The two bob entries
        // follow directory order 0 then 1.
        assertEquals(Arrays.asList("Ada@20", "bob@10", "bob@20", "carl@10"), sorted(true, carl, bobSecondDir, ada, bobFirstDir));
        // Descending order reverses the names, but the bob entries still come as directory 10 then
        // 20. The directory-order tie-break is therefore not reversed.
        assertEquals(Arrays.asList("carl@10", "bob@10", "bob@20", "Ada@20"), sorted(false, ada, bobSecondDir, carl, bobFirstDir));
    }

    @Test
    void sortsByTheChosenAttribute() {
        SortBy byFullName = new SortBy("ATTR_FULLNAME", true);
        UserSearchResultEntry zed = entry("zed", "Anna Z", 1, 0, byFullName);
        UserSearchResultEntry abe = entry("abe", "berta A", 1, 0, byFullName);
        // With ATTR_FULLNAME taken from the display name, "Anna Z" sorts before "berta A", so zed
        // comes before abe even though its username sorts later.
        assertEquals(Arrays.asList("zed@1", "abe@1"), sorted(true, abe, zed));
    }
}

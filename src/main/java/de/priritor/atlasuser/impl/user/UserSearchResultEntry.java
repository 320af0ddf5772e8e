/*
 * Keeps, for one found user, the username and directory id needed to load it again, plus a sort
 * value and directory order that the nested comparator uses. The sort value is read once at
 * construction, so sorting reflects the user as seen when the search ran.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.model.user.User;

import de.priritor.atlasuser.api.user.SortBy;

import java.util.Comparator;

/**
 * One user found by a search: enough to sort it and to read it later.
 */
public class UserSearchResultEntry {

    private final String username;
    private final long directoryId;
    private final int directoryOrder;
    private final String sortValue;

    public UserSearchResultEntry(User user, int directoryOrder, SortBy sortBy) {
        this.username = user.getName();
        this.directoryId = user.getDirectoryId();
        this.directoryOrder = directoryOrder;
        String value = sortValue(user, sortBy.getAttributeName());
        // A missing value becomes the empty string, so the comparator never sees null and such
        // users come first when ascending.
        this.sortValue = value == null ? "" : value;
    }

    private static String sortValue(User user, String attributeName) {
        // Unknown attribute names, ATTR_NAME among them, fall back to the username; the switch
        // needs a non-null name.
        switch (attributeName) {
            case "ATTR_EMAIL":
                return user.getEmailAddress();
            case "ATTR_FULLNAME":
                return user.getDisplayName();
            case "ATTR_FIRSTNAME":
                return user.getFirstName();
            case "ATTR_LASTNAME":
                return user.getLastName();
            case "ATTR_ID":
                return user.getExternalId();
            default:
                return user.getName();
        }
    }

    public String getUsername() {
        return username;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    /**
     * By the sort value, ignoring case, ascending or descending; equal values by directory order, the first directory first.
     */
    public static class UserSearchResultEntryComparator implements Comparator<UserSearchResultEntry> {

        private final boolean ascending;

        public UserSearchResultEntryComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(UserSearchResultEntry e1, UserSearchResultEntry e2) {
            int byValue = String.CASE_INSENSITIVE_ORDER.compare(e1.sortValue, e2.sortValue);
            if (byValue != 0) {
                // Only the value order is reversed for descending; "bob" against "Alice" compares
                // positive ignoring case, so ascending puts Alice first and descending bob.
                return ascending ? byValue : -byValue;
            }
            // Ties ignoring case, e.g. "Bob" in directory order 0 and "bob" in 1, go to the lower
            // order in both directions.
            return Integer.compare(e1.directoryOrder, e2.directoryOrder);
        }
    }
}

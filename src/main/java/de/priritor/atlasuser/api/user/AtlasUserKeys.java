package de.priritor.atlasuser.api.user;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class AtlasUserKeys {

    /**
     * -1 marks a missing timestamp; it lies outside the epoch-millisecond values that update
     * passes.
     */
    public static final long NO_TIMESTAMP_AVAILABLE = -1L;

    /**
     * Attributes with these prefixes belong to a product and are kept there, not in the user directory.
     */
    public static final List<String> APPLICATION_PREFIXES = Collections.unmodifiableList(
            Arrays.asList("JIRA.", "CONFLUENCE.", "BITBUCKET.", "BAMBOO."));

    private AtlasUserKeys() {
    }

    /**
     * Whether a value of this attribute names at most one user in a directory.
     */
    public static boolean isUnique(String attributeName) {
        // Only name and id count as unique; ATTR_EMAIL, for example, may be shared by several
        // users.
        return "ATTR_NAME".equals(attributeName) || "ATTR_ID".equals(attributeName);
    }
}

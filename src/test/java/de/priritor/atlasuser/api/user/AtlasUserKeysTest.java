/*
 * Checks that AtlasUserKeys.isUnique holds for the name and id keys but not for the email key or
 * for a custom attribute such as department.
 */
package de.priritor.atlasuser.api.user;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

class AtlasUserKeysTest {

    @Test
    void onlyNameAndIdAreUnique() {
        assertTrue(AtlasUserKeys.isUnique("ATTR_NAME"));
        assertTrue(AtlasUserKeys.isUnique("ATTR_ID"));
        assertFalse(AtlasUserKeys.isUnique("ATTR_EMAIL"));
        assertFalse(AtlasUserKeys.isUnique("department"));
    }
}

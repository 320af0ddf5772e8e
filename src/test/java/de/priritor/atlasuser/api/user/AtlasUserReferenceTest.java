/*
 * Checks that AtlasUserReference.create chooses the kind of lookup from the attribute key. The
 * name, id and email keys each set their own flag, while any other key, here department, sets none
 * of the three.
 */
package de.priritor.atlasuser.api.user;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AtlasUserReferenceTest {

    @Test
    void aReferenceFindsByNameIdEmailOrAnyOtherAttribute() {
        // The third argument is the directory id, as AtlasUserResultJsonTest reads it back with
        // getDirectoryId. The values -1, 1 and 2 show that the flag depends only on the key.
        assertTrue(AtlasUserReference.create("ATTR_NAME", "ada", -1).isFindByName());
        assertTrue(AtlasUserReference.create("ATTR_ID", "ext-1", 1).isFindById());
        assertTrue(AtlasUserReference.create("ATTR_EMAIL", "a@example.com", 1).isFindByEmail());
        AtlasUserReference other = AtlasUserReference.create("department", "IT", 2);
        assertFalse(other.isFindById() || other.isFindByName() || other.isFindByEmail());
    }
}

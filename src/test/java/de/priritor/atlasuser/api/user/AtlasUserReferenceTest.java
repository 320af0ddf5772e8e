package de.priritor.atlasuser.api.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AtlasUserReferenceTest {

    @Test
    void createdReferenceFindsByTheNamedAttributeInAnyDirectory() {
        AtlasUserReference byName = AtlasUserReference.create("ATTR_NAME", "ada", -1);
        assertTrue(byName.isFindByName());
        assertFalse(byName.isFindById());
        assertFalse(byName.isFindByEmail());
        assertEquals("ada", byName.getFindByAttributeValue());
        assertEquals(-1L, byName.getDirectoryId());
    }

    @Test
    void idEmailAndOtherAttributesAreTold() {
        assertTrue(AtlasUserReference.create("ATTR_ID", "ext-1", 1).isFindById());
        assertTrue(AtlasUserReference.create("ATTR_EMAIL", "a@example.com", 1).isFindByEmail());
        AtlasUserReference other = AtlasUserReference.create("department", "IT", 2);
        assertFalse(other.isFindById() || other.isFindByName() || other.isFindByEmail());
        assertEquals(2L, other.getDirectoryId());
    }
}

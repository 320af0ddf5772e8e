/*
 * Serialises a fully populated AtlasUserResult with Utils.asJson and reads it back with
 * ImmutableAtlasUserResult.fromJson. It then checks that the reference, operation, error type,
 * messages, exception message and both users come through. The result pairs an UPDATED operation
 * with an OPERATION_FAILED error type, and isSuccess reads back as false.
 */
package de.priritor.atlasuser.impl.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class AtlasUserResultJsonTest {

    @Test
    void resultSurvivesTheRoundTrip() {
        AtlasUserReference ref = AtlasUserReference.create("ATTR_NAME", "ada", 1);
        // The initial user has a name, two values under one groups key and an admin flag. Its
        // active state is left at the builder default, which the last checks expect to read back
        // as true.
        AtlasUser initial = AtlasUser.builder().findBy(ref).with("ATTR_NAME", "ada").with("ATTR_GROUPS", "g1", "g2")
                .with("ATTR_IS_ADMIN", true).build();
        // The resulting user starts from the initial one and changes only active, so the diff
        // checked at the end has a difference to report.
        AtlasUser resulting = AtlasUser.builder().from(initial).active(false).build();
        AtlasUserResult result = AtlasUserResult.builder(ref).initialUser(initial).resultingUser(resulting)
                .operation(AtlasUserResult.Operation.UPDATED).errorType(AtlasUserResult.ErrorType.OPERATION_FAILED).addMessage("note")
                .exceptionInfo(ExceptionInfo.from(new IllegalStateException("late"))).build();

        // The values are read through the immutable implementation parsed from the JSON text, not
        // from the original result object.
        ImmutableAtlasUserResult read = ImmutableAtlasUserResult.fromJson(Utils.asJson(result));

        assertEquals("ada", read.getReference().getFindByAttributeValue());
        assertTrue(read.getReference().isFindByName());
        assertEquals(1L, read.getReference().getDirectoryId());
        assertFalse(read.isSuccess());
        assertEquals(AtlasUserResult.Operation.UPDATED, read.getOperation());
        assertEquals(AtlasUserResult.ErrorType.OPERATION_FAILED, read.getErrorType());
        assertEquals(Collections.singletonList("note"), read.getMessages().get());
        assertEquals("late", read.getExceptionInfo().get().getMessage());
        AtlasUser readResulting = read.getResultingUser().get();
        assertFalse(readResulting.isActive());
        // The admin flag was set only on the initial user. It reaches the resulting user through
        // from(initial) and survives the JSON.
        assertTrue(readResulting.isAdminOrSysAdmin());
        // Group values are compared as a set, so their order in the JSON does not matter.
        assertEquals(new HashSet<>(Arrays.asList("g1", "g2")), readResulting.getAttributeValues("ATTR_GROUPS"));
        assertTrue(read.getInitialUser().get().isActive());
        // No diff was set on the builder, yet one is present after reading.
        assertTrue(read.getDiff().isPresent());
    }
}

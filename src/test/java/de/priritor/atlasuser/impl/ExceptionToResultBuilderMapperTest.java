/*
 * Tests how ExceptionToResultBuilderMapper records an exception on an AtlasUserResult builder.
 * Each case maps one exception onto a fresh builder for a fixed reference, builds the result and
 * inspects it. One test pins the ErrorType that each exception class yields. The other checks that
 * a failure keeps the message exactly once, and that a stack trace is kept for an operation
 * failure but not for a not-found case.
 */
package de.priritor.atlasuser.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.exception.UserNotFoundException;

import de.priritor.atlasuser.api.exception.AtlasUserNotUniqueException;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AtlasUserResult.ErrorType;

import org.junit.jupiter.api.Test;

class ExceptionToResultBuilderMapperTest {

    /**
     * Every case shares this reference, so results differ only by the exception passed in.
     */
    private static final AtlasUserReference REF = AtlasUserReference.create("ATTR_NAME", "ada", 1);

    /**
     * Each call maps onto a new builder and builds it at once, so no message or error type carries
     * over from one case to the next.
     */
    private static AtlasUserResult map(Exception e) {
        return ExceptionToResultBuilderMapper.map(AtlasUserResult.builder(REF), e).build();
    }

    @Test
    void eachKindOfExceptionGivesItsErrorType() throws Exception {
        assertEquals(ErrorType.NOT_FOUND, map(new UserNotFoundException("ada")).getErrorType());
        // Crowd's UserNotFoundException and the plug-in's own DirectoryNotFoundException both map
        // to NOT_FOUND.
        assertEquals(ErrorType.NOT_FOUND, map(new DirectoryNotFoundException(7)).getErrorType());
        assertEquals(ErrorType.NOT_UNIQUE, map(new AtlasUserNotUniqueException()).getErrorType());
        assertEquals(ErrorType.VALIDATION_FAILED,
                map(new AtlasUserValidationFailedException(REF, "ATTR_EMAIL", null, "must not be null")).getErrorType());
        assertEquals(ErrorType.OPERATION_FAILED, map(new AtlasUserOperationFailedException("boom")).getErrorType());
        // An exception of no listed kind, such as IllegalStateException, falls back to
        // OPERATION_FAILED.
        assertEquals(ErrorType.OPERATION_FAILED, map(new IllegalStateException()).getErrorType());
    }

    @Test
    void failureCarriesTheMessageOnceAndTheStackTraceOnlyForBrokenOperations() {
        AtlasUserResult broken = map(new AtlasUserOperationFailedException("boom"));
        assertFalse(broken.isSuccess());
        assertEquals(1, broken.getMessages().get().size());
        assertEquals("boom", broken.getMessages().get().get(0));
        // The cast to ExceptionInfoImpl is needed to read getStackTrace. The check only requires
        // the trace text to contain the message "boom".
        assertTrue(((ExceptionInfoImpl) broken.getExceptionInfo().get()).getStackTrace().contains("boom"));

        AtlasUserResult notFound = map(new DirectoryNotFoundException(7));
        assertTrue(notFound.isNotFound());
        // A not-found result still carries exception info, since get() must succeed here, but its
        // stack trace is null.
        assertNull(((ExceptionInfoImpl) notFound.getExceptionInfo().get()).getStackTrace());
    }
}

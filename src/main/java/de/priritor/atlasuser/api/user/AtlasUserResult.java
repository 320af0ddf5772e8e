package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * The outcome of one operation on one user.
 */
public interface AtlasUserResult {

    /**
     * What was done to the user. NOT_MODIFIED covers an operation that changed nothing.
     */
    enum Operation {
        ADDED, UPDATED, DELETED, NOT_MODIFIED
    }

    /**
     * Why the operation failed; NONE when it did not fail.
     */
    enum ErrorType {
        NONE, NOT_FOUND, NOT_UNIQUE, VALIDATION_FAILED, OPERATION_FAILED
    }

    /**
     * Starts from the reference alone; the builder sets everything else.
     */
    static AtlasUserResultBuilder builder(@Nonnull AtlasUserReference reference) {
        return new AtlasUserResultBuilder(reference);
    }

    @Nonnull
    AtlasUserReference getReference();

    @Nonnull
    Operation getOperation();

    /**
     * The input, initial and resulting users are each optional, so callers must handle empty for
     * every one of them.
     */
    @Nonnull
    Optional<AtlasUser> getInputUser();

    @Nonnull
    Optional<AtlasUser> getInitialUser();

    @Nonnull
    Optional<AtlasUser> getResultingUser();

    @Nonnull
    Optional<ExceptionInfo> getExceptionInfo();

    @Nonnull
    Optional<List<String>> getMessages();

    @Nonnull
    ErrorType getErrorType();

    /**
     * When the user was moved from another directory: the result of removing it there.
     */
    @Nonnull
    Optional<AtlasUserResult> getRemoveInOtherResult();

    boolean isSuccess();

    boolean isModified();

    boolean isNotFound();

    long getTimestamp();

    /**
     * The JSON patch from the initial to the resulting user, if both are known.
     */
    @Nonnull
    Optional<JsonNode> getDiff();
}

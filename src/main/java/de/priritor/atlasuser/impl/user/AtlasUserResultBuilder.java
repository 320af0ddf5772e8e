/*
 * Collects the outcome of one operation on a user, keyed by a fixed reference, and turns it into
 * an ImmutableAtlasUserResult. It starts as a successful NOT_MODIFIED result with no error;
 * errorType, errorString and exceptionInfo each switch it to failure, while the other setters
 * record users, messages and a linked result.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AtlasUserResultBuilder {

    private final AtlasUserReference atlasUserReference;
    /**
     * Once an error setter sets this to false, nothing in this builder sets it back to true.
     */
    private boolean success = true;
    private AtlasUserResult.Operation operation = AtlasUserResult.Operation.NOT_MODIFIED;
    private AtlasUser inputUser;
    private AtlasUser initialUser;
    private AtlasUser resultingUser;
    private AtlasUserResult.ErrorType errorType = AtlasUserResult.ErrorType.NONE;
    private List<String> messages = new ArrayList<>();
    private ExceptionInfo exceptionInfo;
    private ImmutableAtlasUserResult removeInOtherResult = null;

    public AtlasUserResultBuilder(final AtlasUserReference atlasUserReference) {
        this.atlasUserReference = atlasUserReference;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    public AtlasUserResultBuilder operation(final AtlasUserResult.Operation operation) {
        this.operation = operation;
        return this;
    }

    public AtlasUserResult.Operation getOperation() {
        return operation;
    }

    public AtlasUserResultBuilder inputUser(final AtlasUser inputUser) {
        this.inputUser = inputUser;
        return this;
    }

    public AtlasUserResultBuilder initialUser(final AtlasUser initialUser) {
        this.initialUser = initialUser;
        return this;
    }

    public AtlasUserResultBuilder resultingUser(final AtlasUser resultingUser) {
        this.resultingUser = resultingUser;
        return this;
    }


    /**
     * Marks failure even when called with ErrorType.NONE.
     */
    public AtlasUserResultBuilder errorType(final AtlasUserResult.ErrorType errorType) {
        this.errorType = errorType;
        this.success = false;
        return this;
    }

    public AtlasUserResultBuilder errorString(final String errorString) {
        addMessage(errorString);
        this.success = false;
        return this;
    }

    public AtlasUserResultBuilder addMessage(String message) {
        this.messages.add(message);
        return this;
    }

    /**
     * Replaces rather than appends, so earlier messages, including one added by errorString, are
     * discarded; the given list is copied, not shared.
     */
    public AtlasUserResultBuilder messages(final List<String> messages) {
        this.messages = new ArrayList<>(messages);
        return this;
    }

    /**
     * Call order matters: this adds the exception message only when no message exists yet, and
     * sets OPERATION_FAILED only when no error type was chosen. An errorType or messages set
     * before this call are kept, while a later errorType overwrites and later messages replace or
     * append.
     */
    public AtlasUserResultBuilder exceptionInfo(final ExceptionInfo exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
        this.success = false;
        if (messages.isEmpty()) {
            messages.add(exceptionInfo.getMessage());
        }
        if (errorType == AtlasUserResult.ErrorType.NONE) {
            errorType = AtlasUserResult.ErrorType.OPERATION_FAILED;
        }
        return this;
    }

    public AtlasUserResultBuilder removeInOtherResult(final AtlasUserResult removeInOtherResult) {
        this.removeInOtherResult = ImmutableAtlasUserResult.from(removeInOtherResult);
        return this;
    }

    public AtlasUserResult build() {
        // Only the reference is required; users, exception info and the linked result may still be
        // null when the result is built.
        Objects.requireNonNull(atlasUserReference);
        return new ImmutableAtlasUserResult(atlasUserReference, success, operation, inputUser, initialUser, resultingUser,
                errorType, messages, exceptionInfo, removeInOtherResult);
    }

}

package de.priritor.atlasuser.api;

import de.priritor.atlasuser.impl.ExceptionInfoImpl;

import javax.annotation.Nonnull;

/**
 * What went wrong, in a form that can be stored with a result.
 */
public interface ExceptionInfo {

    /**
     * Always includes the stack trace; pass false to the two-argument form to leave it out.
     */
    static ExceptionInfo from(@Nonnull Exception e) {
        return from(e, true);
    }

    static ExceptionInfo from(@Nonnull Exception e, boolean withStackTrace) {
        return ExceptionInfoImpl.from(e, withStackTrace);
    }

    String getMessage();
}

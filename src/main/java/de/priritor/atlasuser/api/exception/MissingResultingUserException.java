/*
 * Thrown when a result has no resulting user; supplier() fits Optional.orElseThrow on
 * getResultingUser.
 */
package de.priritor.atlasuser.api.exception;

import java.util.function.Supplier;

public class MissingResultingUserException extends Exception {

    public MissingResultingUserException() {
        super("The result holds no resulting user");
    }

    public static Supplier<MissingResultingUserException> supplier() {
        return MissingResultingUserException::new;
    }
}

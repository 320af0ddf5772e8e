/*
 * Reports a missing attribute by name; username() and email() return suppliers, so they fit
 * Optional.orElseThrow and build the exception only when the value is absent.
 */
package de.priritor.atlasuser.api.exception;

import java.util.function.Supplier;

public class MissingAtttributeException extends Exception {

    public MissingAtttributeException(String attributeName) {
        super("Attribute " + attributeName + " is missing");
    }

    public static Supplier<MissingAtttributeException> username() {
        return () -> new MissingAtttributeException("ATTR_NAME");
    }

    public static Supplier<MissingAtttributeException> email() {
        return () -> new MissingAtttributeException("ATTR_EMAIL");
    }
}

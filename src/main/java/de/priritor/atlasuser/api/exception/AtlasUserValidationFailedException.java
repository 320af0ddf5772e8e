/*
 * Reports a rejected attribute value with a message like "Validation of ATTR_EMAIL <x> failed for
 * ref: reason"; a null value shows as <null>.
 */
package de.priritor.atlasuser.api.exception;

import de.priritor.atlasuser.api.user.AtlasUserReference;

import javax.annotation.Nullable;

public class AtlasUserValidationFailedException extends Exception {

    public AtlasUserValidationFailedException(AtlasUserReference reference, String attributeName, @Nullable String value, String message) {
        super("Validation of " + attributeName + " <" + value + "> failed for " + reference + ": " + message);
    }
}

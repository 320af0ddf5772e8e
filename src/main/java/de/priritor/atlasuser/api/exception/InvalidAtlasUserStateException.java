/*
 * Unchecked exception carrying only a message about a user's invalid state.
 */
package de.priritor.atlasuser.api.exception;

public class InvalidAtlasUserStateException extends RuntimeException {

    public InvalidAtlasUserStateException(String message) {
        super(message);
    }
}

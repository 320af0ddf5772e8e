/*
 * Unchecked exception that carries any other throwable as its cause.
 */
package de.priritor.atlasuser.api.exception;

public class AtlasUserRuntimeException extends RuntimeException {

    public AtlasUserRuntimeException(Throwable cause) {
        super(cause);
    }
}

/*
 * Checked exception for a failed user operation; AtlasUserOperationFailedRuntimeException carries
 * it where no checked exception may be thrown.
 */
package de.priritor.atlasuser.api.exception;

public class AtlasUserOperationFailedException extends Exception {

    public AtlasUserOperationFailedException(String message) {
        super(message);
    }

    public AtlasUserOperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public AtlasUserOperationFailedException(Throwable cause) {
        super(cause);
    }
}

package de.priritor.atlasuser.api.exception;

/**
 * Carries an {@link AtlasUserOperationFailedException} where no checked exception may be thrown.
 */
public class AtlasUserOperationFailedRuntimeException extends RuntimeException {

    public AtlasUserOperationFailedRuntimeException(AtlasUserOperationFailedException cause) {
        super(cause);
    }

    /**
     * The constructor fixes the cause to this type, so this cast cannot fail.
     */
    @Override
    public synchronized AtlasUserOperationFailedException getCause() {
        return (AtlasUserOperationFailedException) super.getCause();
    }
}

package de.priritor.atlascompat.api.exception;

/**
 * Components of the host are missing or not ready.
 */
public class AtlasCompatComponentException extends AtlasCompatApiException {

    /**
     * Thrown by the JiraComponentAccessor constructor; the message lists the class names that are
     * missing.
     */
    public AtlasCompatComponentException(String message) {
        super(message);
    }
}

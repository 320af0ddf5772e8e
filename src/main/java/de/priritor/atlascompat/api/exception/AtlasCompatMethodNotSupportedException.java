package de.priritor.atlascompat.api.exception;

/**
 * The host's version does not offer what the method does.
 */
public class AtlasCompatMethodNotSupportedException extends AtlasCompatApiException {

    /**
     * This is checked, so callers must handle a host version that lacks the feature.
     */
    public AtlasCompatMethodNotSupportedException(String message) {
        super(message);
    }
}

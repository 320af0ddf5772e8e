/*
 * Checked base exception of the compatibility layer; its component and unsupported-method
 * exceptions extend it.
 */
package de.priritor.atlascompat.api.exception;

public class AtlasCompatApiException extends Exception {

    public AtlasCompatApiException(String message) {
        super(message);
    }

    public AtlasCompatApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public AtlasCompatApiException(Throwable cause) {
        super(cause);
    }
}

/*
 * Thrown when a reference matches more than one user; the message is fixed.
 */
package de.priritor.atlasuser.api.exception;

public class AtlasUserNotUniqueException extends Exception {

    public AtlasUserNotUniqueException() {
        super("More than one user matches the reference");
    }
}

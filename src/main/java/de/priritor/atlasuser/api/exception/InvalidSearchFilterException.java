/*
 * Checked exception carrying only a message about an unusable search filter.
 */
package de.priritor.atlasuser.api.exception;

public class InvalidSearchFilterException extends Exception {

    public InvalidSearchFilterException(String message) {
        super(message);
    }
}

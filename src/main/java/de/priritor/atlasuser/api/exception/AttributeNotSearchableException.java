/*
 * Names an attribute that user searches cannot use, in a fixed message.
 */
package de.priritor.atlasuser.api.exception;

public class AttributeNotSearchableException extends Exception {

    public AttributeNotSearchableException(String attributeName) {
        super("Users cannot be searched by attribute " + attributeName);
    }
}

/*
 * Reports that a user's attribute value is also held by another user, naming attribute, value,
 * username and the other user's id.
 */
package de.priritor.atlasuser.api.exception;

public class AttributeNotUniqueException extends Exception {

    public AttributeNotUniqueException(String attributeName, String attributeValue, String username, String otherUserId) {
        super("Value <" + attributeValue + "> of attribute " + attributeName + " of user " + username
                + " is also held by the user with id " + otherUserId);
    }
}

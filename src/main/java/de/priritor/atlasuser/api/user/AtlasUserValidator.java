/*
 * Checks a user before it is created, updated or renamed, throwing
 * AtlasUserValidationFailedException when an attribute value is not accepted.
 */
package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;

public interface AtlasUserValidator {

    void validateForCreate(AtlasUser atlasUser) throws AtlasUserValidationFailedException;

    void validateForUpdate(AtlasUser atlasUser) throws AtlasUserValidationFailedException;

    void validateForRenaming(AtlasUser userToUpdate) throws AtlasUserValidationFailedException;
}

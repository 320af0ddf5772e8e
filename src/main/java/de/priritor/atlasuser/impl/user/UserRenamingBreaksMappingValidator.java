/*
 * Validator registered for Confluence, Bitbucket, Bamboo and FishEye/Crucible that refuses every
 * rename and inherits all other behaviour from DefaultAtlasUserValidator.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;

/**
 * The validator of the products where renaming a user would break the product's mapping of the user to its data.
 */
@ConfluenceComponent
@BitbucketComponent
@BambooComponent
@FecruComponent
public class UserRenamingBreaksMappingValidator extends DefaultAtlasUserValidator {

    @Override
    public void validateForRenaming(AtlasUser userToUpdate) throws AtlasUserValidationFailedException {
        // Reports the requested new name, falling back to the current name and then null; both
        // lookups run either way.
        String newName = userToUpdate.get("ATTR_NEW_NAME").orElse(userToUpdate.get("ATTR_NAME").orElse(null));
        // Always throws, so a rename never passes validation in these products, whatever the
        // user's data.
        throw new AtlasUserValidationFailedException(userToUpdate.getReference(), "ATTR_NEW_NAME", newName,
                "renaming the user would break the product's mapping of the user");
    }
}

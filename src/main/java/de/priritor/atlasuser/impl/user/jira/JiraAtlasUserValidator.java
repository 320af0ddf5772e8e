/*
 * Adds Jira's username length limit to the parent validator's checks. On create, the parent runs
 * first, then the name is checked. On rename, the target name is checked for presence and length,
 * and the parent's mapping check runs only when the new name already resolves to a user key.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.jira.user.UserKeyService;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.UserRenamingBreaksMappingValidator;

import javax.inject.Inject;

@JiraComponent
public class JiraAtlasUserValidator extends UserRenamingBreaksMappingValidator {

    /**
     * JIRA doesn't allow longer names, see https://jira.atlassian.com/browse/JRASERVER-42614
     */
    private static final int MAX_NAME_LENGTH = 60;

    @Inject
    @JiraImport
    private UserKeyService userKeyService;

    @Override
    public void validateForCreate(AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        // Parent checks run first, so their failures are reported before the length check.
        super.validateForCreate(atlasUser);

        // A missing name becomes the empty string and passes the length check.
        final String name = atlasUser.get("ATTR_NAME").orElse("");
        if (name.length() > MAX_NAME_LENGTH) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), "ATTR_NAME", name,
                    " must not exceed " + MAX_NAME_LENGTH + " characters due to https://jira.atlassian.com/browse/JRASERVER-42614");

        }
    }

    @Override
    public void validateForRenaming(AtlasUser userToUpdate) throws AtlasUserValidationFailedException {
        // Falls back to ATTR_NAME when ATTR_NEW_NAME is absent; the result is null only if both
        // are missing.
        String newName = userToUpdate.get("ATTR_NEW_NAME").orElse(userToUpdate.get("ATTR_NAME").orElse(null));
        if (newName == null) {
            throw new AtlasUserValidationFailedException(userToUpdate.getReference(), "newUsername", null, "newUsername not given");
        }
        if (newName.length() > MAX_NAME_LENGTH) {
            throw new AtlasUserValidationFailedException(userToUpdate.getReference(), "newUsername", newName,
                    " must not exceed " + MAX_NAME_LENGTH + " characters due to https://jira.atlassian.com/browse/JRASERVER-42614");
        }


        /*
         * Only run the mapping check if a user key already exists for the new name
         */
        String key = userKeyService.getKeyForUsername(newName);
        if (key != null) {
            super.validateForRenaming(userToUpdate);
        }
    }
}

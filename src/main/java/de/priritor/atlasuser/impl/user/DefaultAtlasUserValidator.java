/*
 * Base validation for users before create and update, throwing AtlasUserValidationFailedException
 * on the first rule broken. Creation needs a non-empty name and email plus at least one of full,
 * first or last name; an update is rejected only when it changes the lookup attribute itself. The
 * class is abstract, so a subclass is needed to use it.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserValidator;

import java.util.Optional;

public abstract class DefaultAtlasUserValidator implements AtlasUserValidator {


    @Override
    public void validateForCreate(AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        // Checks run in this order and stop at the first failure, so a user lacking both name and
        // email reports only ATTR_NAME.
        requireNotEmpty(atlasUser, "ATTR_NAME");
        requireNotEmpty(atlasUser, "ATTR_EMAIL");
        requireAnyNotEmpty(atlasUser, "ATTR_FULLNAME", "ATTR_FIRSTNAME", "ATTR_LASTNAME");
    }

    @Override
    public void validateForUpdate(AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        String findByAttributeName = atlasUser.getReference().getFindByAttributeName();
        String findByAttributeValue = atlasUser.getReference().getFindByAttributeValue();
        // An update that omits the lookup attribute passes; only a present value that differs is
        // rejected. For example, a lookup on ATTR_NAME "u1" with ATTR_NAME "u2" in the update
        // fails.
        Optional<String> optionalAttributeValue = atlasUser.get(findByAttributeName);
        if (optionalAttributeValue.isPresent() && !optionalAttributeValue.get().equals(findByAttributeValue) ) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), findByAttributeName, findByAttributeValue, "findByAttribute must not be updated");
        }
    }

    private void requireNotEmpty(AtlasUser atlasUser, String attributeName) throws AtlasUserValidationFailedException {
        // A missing attribute and an empty string give different messages: "must not be null" with
        // no value, or "must not be empty" with the empty value.
        String value = atlasUser.get(attributeName).orElse(null);
        if (value == null) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), attributeName, null, "must not be null");
        }
        if (value.isEmpty()) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), attributeName, value, "must not be empty");
        }
    }

    private void requireAnyNotEmpty(AtlasUser atlasUser, String... attributeNames) throws AtlasUserValidationFailedException {
        for (String attributeName : attributeNames) {
            String value = atlasUser.get(attributeName).orElse(null);
            if (value != null && !value.isEmpty()) {
                return;
            }
        }
        // Reached only when every listed attribute is missing or empty; the attribute names are
        // joined with commas into one field name.
        throw new AtlasUserValidationFailedException(atlasUser.getReference(), String.join(",", attributeNames), null,
                "at least one attribute needs to be set");
    }

}

package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.AtlasUserStatusObject;

import java.util.Optional;

/**
 * Applied to each user by {@link AtlasUserAdapter#applyToAll}; answers the result of what it did to the user, if anything.
 */
@FunctionalInterface
public interface AtlasUserFunction {

    /**
     * Declares no checked exceptions, so failures must be wrapped in an unchecked exception such
     * as AtlasUserOperationFailedRuntimeException.
     */
    Optional<AtlasUserResult> apply(AtlasUser atlasUser, AtlasUserStatusObject statusObject);
}

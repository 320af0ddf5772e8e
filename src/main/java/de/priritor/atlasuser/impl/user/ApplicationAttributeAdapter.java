package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.model.user.User;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ApplicationAttributeAdapter {


    Collection<String> getKeys();

    /**
     * Write supported application attributes to the crowd user or add them to the update
     */
    AtlasUserResultBuilder updateApplicationAttributes(User existingUser, AtlasUser updatedUser, AtlasUserResultBuilder builder);

    /**
     * Read application attributes and update the builder instance
     */
    AtlasUserBuilder readApplicationAttributes(User crowdUser, AtlasUserBuilder builder);

    @Nullable
    String getUsernameForKey(@Nonnull String key);

    /**
     * By default the builder passes through unchanged. Callers continue with the returned builder.
     */
    default AtlasUserResultBuilder prepareForCreate(AtlasUser user, AtlasUserResultBuilder resultBuilder) {
        return resultBuilder;
    }

    /**
     * By default, all attributes support searching for membership of multiple groups
     */
    default boolean canSearchMembershipsForMultipleGroups() {
        return true;
    }

    /**
     * By default no timestamp is known. Callers must handle AtlasUserKeys.NO_TIMESTAMP_AVAILABLE
     * instead of a real time.
     */
    default long getLastAuthenticatedFromApplicationLevel(User crowdUser) {
        return AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
    }

}

/*
 * Links Bamboo users to the shared user model by username: reading stores the Crowd user name as
 * ATTR_USER_KEY, and getUsernameForKey returns that key unchanged. No Bamboo-specific attribute
 * keys are offered, and updates leave the result builder as it came in.
 */
package de.priritor.atlasuser.impl.user.bamboo;

import com.atlassian.crowd.model.user.User;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.ApplicationAttributeAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link ApplicationAttributeAdapter} for Bamboo.
 */
@BambooComponent
public class BambooApplicationAttributeAdapter implements ApplicationAttributeAdapter, HostProductProvider {

    public BambooApplicationAttributeAdapter() {
    }

    @Override
    public HostProduct getHostProduct() {

        return HostProduct.BAMBOO;
    }

    @Override
    public Collection<String> getKeys() {

        // Bamboo has no product-specific attributes, so nothing is announced for setup or written
        // on update.
        return Collections.emptyList();
    }

    @Override
    public AtlasUserResultBuilder updateApplicationAttributes(User crowdUser, AtlasUser atlasUser,
            AtlasUserResultBuilder resultBuilder) {

        // Not implemented yet
        return resultBuilder;
    }

    @Override
    public AtlasUserBuilder readApplicationAttributes(User crowdUser, AtlasUserBuilder atlasUserBuilder) {

        // The username serves as key
        atlasUserBuilder.with("ATTR_USER_KEY", crowdUser.getName());

        return atlasUserBuilder;
    }

    /**
     * This is the inverse of readApplicationAttributes: a key "user1" maps back to "user1", and
     * the user's existence is not checked.
     */
    @Override
    @Nullable
    public String getUsernameForKey(@Nonnull String key) {

        // Keys are usernames
        return key;
    }
}

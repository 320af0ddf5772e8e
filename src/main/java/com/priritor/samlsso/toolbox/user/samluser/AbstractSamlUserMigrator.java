/*
 * Reads and writes a Crowd SAML marker attribute on users through the shared AtlasUserAdapter; the
 * product subclasses inherit these operations and add their own legacy-flag handling. Each
 * operation builds a user reference from the username. It then either reads the first unique match
 * or sends a partial update, and returns the adapter's success flag or the value read back.
 */
package com.priritor.samlsso.toolbox.user.samluser;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.Collections;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSamlUserMigrator implements SamlUserMigrator {

    /**
     * Package-visible so subclasses in this package, such as the Confluence migrator, can use it
     * as their legacy property key.
     */
    static final String SAMLSSOATTRIBUTEKEY = "createdFromSAMLSingleSignOn";
    private static final String CREATED_BY_SAML_CROWD_ATTRIBUTE = "CREATED_BY_SAML";
    private final AtlasUserAdapter atlasUserAdapter;

    @Autowired
    public AbstractSamlUserMigrator(AtlasUserAdapter atlasUserAdapter) {
        this.atlasUserAdapter = atlasUserAdapter;
    }

    @Override
    public boolean removeCrowdAttribute(String username) {
        return removeUserAttribute(username, CREATED_BY_SAML_CROWD_ATTRIBUTE);
    }

    /**
     * Removes the attribute from the user in whatever directory it is found.
     */
    protected boolean removeUserAttribute(String username, String attributeName) {
        AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", username, -1L);
        AtlasUser atlasUser = AtlasUser.builder()
                .findBy(reference)
                .with(attributeName, Collections.emptySet())
                .build();
        AtlasUserResult  update = atlasUserAdapter.update(atlasUser);
        return update.isSuccess();
    }

    @Override
    public boolean isCrowdSamlUser(@Nonnull String username) {
        AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", username, -1L);
        AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(reference);
        Optional<AtlasUser> resultingUser = atlasUserResult.getResultingUser();
        if (resultingUser.isPresent()) {
            Optional<String> attributeValue = resultingUser.get().get(CREATED_BY_SAML_CROWD_ATTRIBUTE);
            if (attributeValue.isPresent()) {
                // Only the exact string "true" counts. A value such as "TRUE" or "false" is
                // reported as not a SAML user, the same as a missing user or attribute.
                return attributeValue.get().equals("true");
            }
        }
        return false;
    }

    @Override
    public boolean migrateToCrowdAttribute(@Nonnull String username) {
        AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", username, -1L);
        AtlasUser atlasUser = AtlasUser.builder()
                .findBy(reference)
                .with(CREATED_BY_SAML_CROWD_ATTRIBUTE, "true")
                .build();
        AtlasUserResult  update = atlasUserAdapter.update(atlasUser);
        return update.isSuccess();
    }
}

/*
 * Bamboo variant that reads and clears the legacy SAML flag, stored as a boolean in each user's
 * property set, and leaves the Crowd attribute operations to the base class. Both methods fetch
 * the user and then its property set. Either one treats a missing set or a PropertyException as
 * false.
 */
package com.priritor.samlsso.toolbox.user.samluser;

import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.user.User;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent
public class BambooSamlUserMigrator extends AbstractSamlUserMigrator {
    private static final Logger logger = LoggerFactory.getLogger(BambooSamlUserMigrator.class);
    /**
     * Private copy with the same value as the base class key; inside this class it hides that
     * field.
     */
    private static final String SAMLSSOATTRIBUTEKEY = "createdFromSAMLSingleSignOn";

    private final BambooUserManager bambooUserManager;

    @Autowired
    public BambooSamlUserMigrator(AtlasUserAdapter atlasUserAdapter,
                                  @BambooImport BambooUserManager bambooUserManager) {
        super(atlasUserAdapter);
        this.bambooUserManager = bambooUserManager;
    }

    @Override
    public boolean isLegacySamlUser(@Nonnull String username) {
        User user = bambooUserManager.getUser(username);
        PropertySet userProperties = bambooUserManager.getPropertySet(user);
        // A missing property set means the flag cannot be read, so the user is treated as not
        // legacy.
        if (userProperties == null)
        {
            logger.debug("UserProperties for user {} are null.", username);
            return false;
        }
        try
        {
            // A read failure is logged only at debug level and counted as not legacy, so callers
            // cannot tell it apart from a user without the flag.
            return userProperties.getBoolean(SAMLSSOATTRIBUTEKEY);
        }
        catch (PropertyException e)
        {
            logger.debug("Could not read property {} from user {}.", SAMLSSOATTRIBUTEKEY, username);
            return false;
        }
    }

    @Override
    public boolean removeLegacyAttribute(String username)
    {
        User user = bambooUserManager.getUser(username);
        PropertySet userProperties = bambooUserManager.getPropertySet(user);
        if (userProperties == null)
        {
            logger.debug("UserProperties for user {} are null.", username);
            return false;
        }
        try
        {
            // Removes the key entirely rather than setting it to false. True means only that the
            // removal did not throw.
            userProperties.remove(SAMLSSOATTRIBUTEKEY);
            return true;
        }
        catch (PropertyException e)
        {
            logger.debug("Could not remove property {} from user {}.", SAMLSSOATTRIBUTEKEY, username);
            return false;
        }
    }
}

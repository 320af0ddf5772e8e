/*
 * Confluence variant that keeps the legacy SAML flag as a boolean in the user's property set,
 * under the key inherited from the base class. Both methods resolve the user and then the property
 * set, and return false if either is missing. Clearing writes false instead of deleting the key,
 * and the read side then reports that user as not legacy.
 */
package com.priritor.samlsso.toolbox.user.samluser;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceSamlUserMigrator extends AbstractSamlUserMigrator
{
    private static final Logger logger = LoggerFactory.getLogger(ConfluenceSamlUserMigrator.class);

    private final UserAccessor userAccessor;

    @Autowired
    public ConfluenceSamlUserMigrator(AtlasUserAdapter atlasUserAdapter,
                                      @ConfluenceImport  UserAccessor userAccessor) {
        super(atlasUserAdapter);
        this.userAccessor = userAccessor;
    }

    @Override
    public boolean isLegacySamlUser(@Nonnull String username)
    {
        // Null is checked before asking for the property set, so an unknown username gives false
        // without further calls.
        ConfluenceUser user = userAccessor.getUserByName(username);
        if (user == null)
        {
            logger.debug("ConfluenceUser is null for username {}.", username);
            return false;
        }

        PropertySet userProperties = userAccessor.getPropertySet(user);
        if (userProperties == null)
        {
            logger.debug("UserProperties for user {} are null.", username);
            return false;
        }
        try
        {
            // A PropertyException here is logged at debug level and treated as not legacy.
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
        ConfluenceUser user = userAccessor.getUserByName(username);
        if (user == null)
        {
            logger.debug("ConfluenceUser is null for username {}.", username);
            return false;
        }
        PropertySet userProperties = userAccessor.getPropertySet(user);
        if (userProperties == null)
        {
            logger.debug("UserProperties for user {} are null.", username);
            return false;
        }
        try
        {
            // Writing false is enough for isLegacySamlUser to report false afterwards, since it
            // returns the stored boolean directly.
            userProperties.setBoolean(SAMLSSOATTRIBUTEKEY, false);
            logger.debug("Removed legacy saml flag for user {}", username);
            return true;
        }
        catch (PropertyException e)
        {
            // Unlike the read path, a write failure is logged as an error with the exception
            // attached.
            logger.error("Removing legacy saml flag for user {} failed", username, e);
            return false;
        }
    }
}

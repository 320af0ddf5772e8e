/*
 * Jira variant that recognises a legacy SAML user by either of two markers under the same key: a
 * boolean in the user's extended preferences, or any value in the user's Crowd attributes.
 * Detection checks the preference first and falls back to the Crowd lookup only when it is false.
 * Removal clears the preference and then clears the directory attribute through the base class, so
 * one call handles both markers.
 */
package com.priritor.samlsso.toolbox.user.samluser;

import com.atlassian.core.AtlassianCoreException;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraSamlUserMigrator extends AbstractSamlUserMigrator
{
    private static final Logger logger = LoggerFactory.getLogger(JiraSamlUserMigrator.class);
    private static final String SAML_JIRA_LEGACY_ATTRIBUTE = "createdFromSAMLSingleSignOn";

    private final UserPreferencesManager userPreferencesManager;
    private final CrowdService crowdService;
    private final UserManager userManager;

    @Autowired
    public JiraSamlUserMigrator(AtlasUserAdapter atlasUserAdapter,
                                @JiraImport UserPreferencesManager userPreferencesManager,
                                @JiraImport CrowdService crowdService,
                                @JiraImport("jiraUserManager") UserManager userManager) {
        super(atlasUserAdapter);
        this.userPreferencesManager = userPreferencesManager;
        this.crowdService = crowdService;
        this.userManager = userManager;
    }

    @Override
    public boolean isLegacySamlUser(@Nonnull String username)
    {
        final ApplicationUser appUser = userManager.getUserByName(username);
        final ExtendedPreferences pref = userPreferencesManager.getExtendedPreferences(appUser);
        boolean hasSAMLPref = pref.getBoolean(SAML_JIRA_LEGACY_ATTRIBUTE);
        // A true preference short-circuits, so the Crowd lookup only happens for users without it.
        if (hasSAMLPref) return true;

        UserWithAttributes userWithAttributes = null;
        if (appUser != null)
        {
            // Crowd is queried by the ApplicationUser's username rather than the raw input. With
            // no ApplicationUser the lookup is skipped, and the method logs a warning and returns
            // false.
            userWithAttributes = crowdService.getUserWithAttributes(appUser.getUsername());
        }
        if (userWithAttributes == null)
        {
            logger.warn("CrowdService returned no user for username {}, just returning false", username);
            return false;
        }
        // Presence alone counts: any non-null value, even the string "false", marks the user as
        // legacy.
        return userWithAttributes.getValue(SAML_JIRA_LEGACY_ATTRIBUTE) != null;
    }

    @Override
    public boolean removeLegacyAttribute(String username)
    {
        final ApplicationUser appUser = userManager.getUserByName(username);
        final ExtendedPreferences pref = userPreferencesManager.getExtendedPreferences(appUser);
        try
        {
            // Only this preference write can throw AtlassianCoreException. A failed directory
            // update is reported through the returned false instead.
            pref.setBoolean(SAML_JIRA_LEGACY_ATTRIBUTE, false);
            logger.debug("Removed legacy saml flag for user {}", username);
            // the flag may also be a directory attribute of the user, see isLegacySamlUser
            return removeUserAttribute(username, SAML_JIRA_LEGACY_ATTRIBUTE);
        }
        catch (AtlassianCoreException e)
        {
            logger.error("Removing legacy saml flag for user {} failed", username, e);
            return false;
        }
    }
}

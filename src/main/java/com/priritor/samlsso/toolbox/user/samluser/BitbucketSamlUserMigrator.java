/*
 * Bitbucket variant in which membership in a dedicated group, rather than a stored property, marks
 * a legacy SAML user. The check and the removal both run inside securityService.withPermission
 * with SYS_ADMIN. The group lookups and the membership change therefore happen with elevated
 * permission whatever the calling user holds. Crowd attribute handling comes unchanged from the
 * base class.
 */
package com.priritor.samlsso.toolbox.user.samluser;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.UncheckedOperation;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketSamlUserMigrator extends AbstractSamlUserMigrator {
    private static final Logger logger = LoggerFactory.getLogger(BitbucketSamlUserMigrator.class);
    /**
     * Group name whose members count as legacy SAML users; it is also the group they are removed
     * from.
     */
    private static final String SAMLSSOGROUPNAME = "createdBySAMLSingleSignOn";

    private final SecurityService securityService;
    private final UserService userService;
    private final UserAdminService userAdminService;

    @Autowired
    public BitbucketSamlUserMigrator(AtlasUserAdapter atlasUserAdapter,
                                     @BitbucketImport SecurityService securityService,
                                     @BitbucketImport UserService userService,
                                     @BitbucketImport UserAdminService userAdminService) {
        super(atlasUserAdapter);
        this.securityService = securityService;
        this.userService = userService;
        this.userAdminService = userAdminService;
    }

    @Override
    public boolean isLegacySamlUser(@Nonnull String username)
    {
        // The cast gives the lambda its target type, so the elevated call returns a Boolean, which
        // is unboxed for the result.
        return securityService
                .withPermission(Permission.SYS_ADMIN, "check user group")
                .call((UncheckedOperation<Boolean>) () -> userService.isUserInGroup(username, SAMLSSOGROUPNAME));
    }

    @Override
    public boolean removeLegacyAttribute(String username)
    {
        return securityService.withPermission(Permission.SYS_ADMIN, "remove user group")
                .call((UncheckedOperation<Boolean>) () ->
                {
                    ApplicationUser user = userService.getUserByName(username);
                    // An unknown user is the only case reported as failure; every later branch
                    // returns true.
                    if (user == null)
                    {
                        logger.debug("ApplicationUser is null for username {}.", username);
                        return false;
                    }
                    else if (!userService.existsGroup(SAMLSSOGROUPNAME))
                    {
                        logger.debug("Legacy saml group does not exist");
                        return true;
                    }
                    else if (!userService.isUserInGroup(username, SAMLSSOGROUPNAME))
                    {
                        logger.debug("user is not in legacy saml group");
                        return true;
                    }
                    // Only reached for an existing user who is a member of the existing group.
                    userAdminService.removeUserFromGroup(SAMLSSOGROUPNAME, username);
                    logger.debug("Removed legacy saml group for user {}", username);
                    return true;
                });
    }
}

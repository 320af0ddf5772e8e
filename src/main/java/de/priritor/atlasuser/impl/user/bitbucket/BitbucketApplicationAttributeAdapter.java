/*
 * Links Bitbucket Server users to the shared user model through their numeric Bitbucket id.
 * Reading finds the user by Crowd name, then stores the id as ATTR_USER_KEY and the last
 * authentication time in epoch milliseconds. getUsernameForKey turns such an id back into a name.
 * Lookups that need admin rights run inside SecurityService with SYS_ADMIN granted. No product
 * keys are exposed, and updates do not change the result builder.
 */
package de.priritor.atlasuser.impl.user.bitbucket;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.crowd.model.user.User;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.impl.user.ApplicationAttributeAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * {@link ApplicationAttributeAdapter} for Bitbucket Server.
 */
@BitbucketComponent
public class BitbucketApplicationAttributeAdapter implements ApplicationAttributeAdapter, HostProductProvider {

    private final SecurityService securityService;
    private final UserService userService;
    private final UserAdminService userAdminService;

    @Autowired
    public BitbucketApplicationAttributeAdapter(@BitbucketImport SecurityService securityService,
            @BitbucketImport UserService userService, @BitbucketImport UserAdminService userAdminService) {

        this.securityService = securityService;
        this.userService = userService;
        this.userAdminService = userAdminService;
    }

    @Override
    public HostProduct getHostProduct() {

        return HostProduct.BITBUCKET;
    }

    /* Setup */

    @Override
    public Collection<String> getKeys() {

        return Collections.emptyList();
    }

    /* Reading */

    @Override
    @Nullable
    public String getUsernameForKey(@Nonnull String key) {

        // Keys are the decimal ids written by readApplicationAttributes, so "42" becomes 42. A key
        // that is not numeric makes parseInt throw NumberFormatException.
        int id = Integer.parseInt(key);

        ApplicationUser applicationUser = userService.getUserById(id, true);

        // An id that matches no user gives null rather than an exception.
        if (applicationUser == null) {
            return null;
        }

        return applicationUser.getName();
    }

    /* Writing */

    @Override
    public AtlasUserResultBuilder updateApplicationAttributes(User crowdUser, AtlasUser atlasUser,
            AtlasUserResultBuilder resultBuilder) {

        // Not implemented yet
        return resultBuilder;
    }

    @Override
    public AtlasUserBuilder readApplicationAttributes(final User crowdUser, AtlasUserBuilder atlasUserBuilder) {

        // SYS_ADMIN is granted only for this call, with the string given as the reason. The lambda
        // returns null because call needs a return value; the builder is filled as a side effect.
        securityService.withPermission(Permission.SYS_ADMIN, "Read Bitbucket id of user")
                .call(() -> {
                    ApplicationUser applicationUser = userService.getUserByName(crowdUser.getName(), true);

                    if (applicationUser != null) {
                        // The id is stored as a string, so id 42 becomes "42", which
                        // getUsernameForKey parses back.
                        atlasUserBuilder.with("ATTR_USER_KEY", String.valueOf(applicationUser.getId()));

                        // Also read last authentication
                        DetailedUser detailedUser = userAdminService.getUserDetails(applicationUser);
                        Date lastAuthentication = detailedUser.getLastAuthenticationTimestamp();
                        if (lastAuthentication != null) {
                            // Date.getTime gives epoch milliseconds. When no authentication is
                            // recorded, the attribute is left out instead of being written empty.
                            atlasUserBuilder.with("ATTR_BITBUCKET_LAST_AUTHENTICATED",
                                    String.valueOf(lastAuthentication.getTime()));
                        }
                    }

                    return null;
                });

        return atlasUserBuilder;
    }

    @Override
    public long getLastAuthenticatedFromApplicationLevel(User crowdUser) {
        // This does the same lookup as readApplicationAttributes but returns the value. It gives
        // epoch milliseconds, or NO_TIMESTAMP_AVAILABLE when the name is unknown or no
        // authentication is recorded.
        return securityService.withPermission(Permission.SYS_ADMIN, "Read last authentication timestamp")
                .call(() -> {
                    ApplicationUser applicationUser = userService.getUserByName(crowdUser.getName(), true);
                    if (applicationUser != null) {
                        DetailedUser detailedUser = userAdminService.getUserDetails(applicationUser);
                        Date lastAuthentication = detailedUser.getLastAuthenticationTimestamp();

                        if (lastAuthentication != null) {
                            return lastAuthentication.getTime();
                        }
                    }
                    return AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
                });
    }
}

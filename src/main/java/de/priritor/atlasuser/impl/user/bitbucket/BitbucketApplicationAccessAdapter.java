package de.priritor.atlasuser.impl.user.bitbucket;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionAdminService;
import com.atlassian.bitbucket.permission.PermissionHolder;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * {@link ApplicationAccessAdapter} for Bitbucket Server: the global licensed-user permission gives access.
 */
@BitbucketComponent
public class BitbucketApplicationAccessAdapter implements ApplicationAccessAdapter {

    private static final String APPLICATION_KEY = "bitbucket";
    private static final String ANY_APPLICATION = "ANY_APPLICATION";

    private final PermissionAdminService permissionAdminService;

    @Autowired
    public BitbucketApplicationAccessAdapter(@BitbucketImport PermissionAdminService permissionAdminService) {

        this.permissionAdminService = permissionAdminService;
    }

    @Override
    public Set<String> getAvailableApplicationKeys() {

        return Collections.singleton(APPLICATION_KEY);
    }

    @Override
    public Set<String> getGroupsGivingAccess(String applicationKey) {

        return getPermitted(applicationKey, PermissionHolder::getGroup);
    }

    @Override
    public Set<String> getUsersWithDirectAccess(String applicationKey) {

        return getPermitted(applicationKey, PermissionHolder::getUserName);
    }

    private Set<String> getPermitted(String applicationKey, Function<PermissionHolder, String> name) {

        if (!APPLICATION_KEY.equals(applicationKey) && !ANY_APPLICATION.equals(applicationKey)) {
            return Collections.emptySet();
        }

        return permissionAdminService.findGlobalPermissionHolders(Permission.LICENSED_USER).stream().map(name)
                .filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}

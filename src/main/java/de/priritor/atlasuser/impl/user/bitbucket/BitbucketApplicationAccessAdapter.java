/*
 * Bitbucket access through the global LICENSED_USER permission: PermissionAdminService lists its
 * holders, and the base class reads group and user names from them under the single key
 * "bitbucket".
 */
package de.priritor.atlasuser.impl.user.bitbucket;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionAdminService;
import com.atlassian.bitbucket.permission.PermissionHolder;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;
import de.priritor.atlasuser.impl.user.GlobalPermissionAccessAdapter;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * {@link ApplicationAccessAdapter} for Bitbucket Server: the global licensed-user permission gives access.
 */
@BitbucketComponent
public class BitbucketApplicationAccessAdapter extends GlobalPermissionAccessAdapter<PermissionHolder> {

    private final PermissionAdminService permissionAdminService;

    @Autowired
    public BitbucketApplicationAccessAdapter(@BitbucketImport PermissionAdminService permissionAdminService) {

        // This key is the only one the adapter reports and, besides ANY_APPLICATION, the only one
        // for which it returns holders.
        super("bitbucket", PermissionHolder::getGroup, PermissionHolder::getUserName);
        this.permissionAdminService = permissionAdminService;
    }

    @Override
    protected Collection<PermissionHolder> getPermissionHolders() {

        // Fetched again for each query; the base class drops holders without the group or user
        // name it asks for.
        return permissionAdminService.findGlobalPermissionHolders(Permission.LICENSED_USER);
    }
}

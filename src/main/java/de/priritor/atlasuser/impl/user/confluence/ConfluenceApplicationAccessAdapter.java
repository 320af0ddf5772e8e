/*
 * Confluence access through the global permission "USECONFLUENCE": SpacePermissionManager lists
 * the permission entries, and the base class reads the group or user name of each under the single
 * key "confluence".
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;
import de.priritor.atlasuser.impl.user.GlobalPermissionAccessAdapter;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * {@link ApplicationAccessAdapter} for Confluence: the global permission "use Confluence" gives access.
 */
@ConfluenceComponent
public class ConfluenceApplicationAccessAdapter extends GlobalPermissionAccessAdapter<SpacePermission> {

    private final SpacePermissionManager spacePermissionManager;

    @Autowired
    public ConfluenceApplicationAccessAdapter(@ConfluenceImport SpacePermissionManager spacePermissionManager) {

        super("confluence", SpacePermission::getGroup, SpacePermission::getUserName);
        this.spacePermissionManager = spacePermissionManager;
    }

    @Override
    protected Collection<SpacePermission> getPermissionHolders() {

        // Only global entries of this type are read, fresh for every query.
        return spacePermissionManager.getGlobalPermissions("USECONFLUENCE");
    }
}

/*
 * Bamboo access through the global permission "ACCESS": its holders, read through
 * BambooPermissionManager, are turned by the base class into group names and user names under the
 * single application key "bamboo".
 */
package de.priritor.atlasuser.impl.user.bamboo;

import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.security.PermissionHolder;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;
import de.priritor.atlasuser.impl.user.GlobalPermissionAccessAdapter;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * {@link ApplicationAccessAdapter} for Bamboo: the global access permission gives access.
 */
@BambooComponent
public class BambooApplicationAccessAdapter extends GlobalPermissionAccessAdapter<PermissionHolder> {

    private final BambooPermissionManager bambooPermissionManager;

    @Autowired
    public BambooApplicationAccessAdapter(@BambooImport BambooPermissionManager bambooPermissionManager) {

        super("bamboo", PermissionHolder::getGroup, PermissionHolder::getUserName);
        this.bambooPermissionManager = bambooPermissionManager;
    }

    @Override
    protected Collection<PermissionHolder> getPermissionHolders() {

        // Queried on every call, so permission changes show at once; nothing is cached.
        return bambooPermissionManager.getGlobalPermissionHolders("ACCESS");
    }
}

package de.priritor.atlasuser.impl.user.bamboo;

import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.security.PermissionHolder;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * {@link ApplicationAccessAdapter} for Bamboo: the global access permission gives access.
 */
@BambooComponent
public class BambooApplicationAccessAdapter implements ApplicationAccessAdapter {

    private static final String APPLICATION_KEY = "bamboo";
    private static final String ANY_APPLICATION = "ANY_APPLICATION";
    private static final String ACCESS_PERMISSION = "ACCESS";

    private final BambooPermissionManager bambooPermissionManager;

    @Autowired
    public BambooApplicationAccessAdapter(@BambooImport BambooPermissionManager bambooPermissionManager) {

        this.bambooPermissionManager = bambooPermissionManager;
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

        return bambooPermissionManager.getGlobalPermissionHolders(ACCESS_PERMISSION).stream().map(name)
                .filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}

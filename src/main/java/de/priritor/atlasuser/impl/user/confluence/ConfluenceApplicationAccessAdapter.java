package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * {@link ApplicationAccessAdapter} for Confluence: the global permission "use Confluence" gives access.
 */
@ConfluenceComponent
public class ConfluenceApplicationAccessAdapter implements ApplicationAccessAdapter {

    private static final String APPLICATION_KEY = "confluence";
    private static final String ANY_APPLICATION = "ANY_APPLICATION";
    private static final String USE_CONFLUENCE_PERMISSION = "USECONFLUENCE";

    private final SpacePermissionManager spacePermissionManager;

    @Autowired
    public ConfluenceApplicationAccessAdapter(@ConfluenceImport SpacePermissionManager spacePermissionManager) {

        this.spacePermissionManager = spacePermissionManager;
    }

    @Override
    public Set<String> getAvailableApplicationKeys() {

        return Collections.singleton(APPLICATION_KEY);
    }

    @Override
    public Set<String> getGroupsGivingAccess(String applicationKey) {

        return getPermitted(applicationKey, SpacePermission::getGroup);
    }

    @Override
    public Set<String> getUsersWithDirectAccess(String applicationKey) {

        return getPermitted(applicationKey, SpacePermission::getUserName);
    }

    private Set<String> getPermitted(String applicationKey, Function<SpacePermission, String> name) {

        if (!APPLICATION_KEY.equals(applicationKey) && !ANY_APPLICATION.equals(applicationKey)) {
            return Collections.emptySet();
        }

        return spacePermissionManager.getGlobalPermissions(USE_CONFLUENCE_PERMISSION).stream().map(name)
                .filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}

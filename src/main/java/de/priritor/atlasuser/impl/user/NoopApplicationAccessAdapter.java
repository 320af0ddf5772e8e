/*
 * Fallback access adapter that answers every query with an empty set, whatever key it is given;
 * the FecruComponent annotation registers it only in FishEye/Crucible, so callers there see no
 * applications, groups or users with access.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;

import java.util.Collections;
import java.util.Set;

/**
 * {@link ApplicationAccessAdapter} for hosts without application access: no applications, no groups, no users.
 */
@FecruComponent
public class NoopApplicationAccessAdapter implements ApplicationAccessAdapter {

    @Override
    public Set<String> getAvailableApplicationKeys() {

        return Collections.emptySet();
    }

    @Override
    public Set<String> getGroupsGivingAccess(String applicationKey) {

        return Collections.emptySet();
    }

    @Override
    public Set<String> getUsersWithDirectAccess(String applicationKey) {

        return Collections.emptySet();
    }
}

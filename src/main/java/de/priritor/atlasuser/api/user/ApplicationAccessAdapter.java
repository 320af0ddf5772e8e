package de.priritor.atlasuser.api.user;

import java.util.Set;

/**
 * Who may use the host product's applications. The key "ANY_APPLICATION" stands for all of them together.
 */
public interface ApplicationAccessAdapter {

    Set<String> getAvailableApplicationKeys();

    /**
     * Groups whose members get access. Users can also have access directly, as shown below.
     */
    Set<String> getGroupsGivingAccess(String applicationKey);

    Set<String> getUsersWithDirectAccess(String applicationKey);
}

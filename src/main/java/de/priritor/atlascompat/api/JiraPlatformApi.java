/*
 * Declares the version-neutral Jira platform operations: application presence and version lookup
 * by application key, and user key lookup by user name.
 */
package de.priritor.atlascompat.api;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;

import java.util.Optional;

public interface JiraPlatformApi {

    boolean isApplicationInstalled(String applicationKey) throws AtlasCompatApiException;

    Optional<String> getApplicationVersion(String applicationKey) throws AtlasCompatApiException;

    Optional<String> getUserKeyByName(String userName) throws AtlasCompatApiException;

}

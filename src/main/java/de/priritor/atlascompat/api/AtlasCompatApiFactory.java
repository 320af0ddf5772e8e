package de.priritor.atlascompat.api;

import java.util.Optional;

/**
 * Facts about the host product and the version specific APIs for it.
 */
public interface AtlasCompatApiFactory {

    /**
     * The id, display name and version all describe the host product that is running now.
     */
    String getPlatformApplicationId();

    String getPlatformApplicationDisplayName();

    String getPlatformApplicationVersion();

    /**
     * Each check tells whether the host is that one product. Callers use them to branch before
     * asking for product-specific APIs.
     */
    boolean isJiraPlatform();

    boolean isConfluencePlatform();

    boolean isBitbucketPlatform();

    boolean isBambooPlatform();

    boolean isFecruPlatform();

    /**
     * @return the Jira platform API of the running Jira version, empty on other products or if not available
     */
    Optional<JiraPlatformApi> getJiraPlatformApi();

    /**
     * @return the Service Desk API of the installed Service Desk version, empty if none is installed or available
     */
    Optional<JiraServiceDeskApi> getJiraServiceDeskApi();
}

/*
 * Declares the version-neutral Service Desk operations: customer and public-comment checks for a
 * user key, and organization membership and creation.
 */
package de.priritor.atlascompat.api;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;

public interface JiraServiceDeskApi {

    boolean isCustomer(String userKey, Long issueId) throws AtlasCompatApiException;

    boolean isPublicComment(String userKey, Long commentId) throws AtlasCompatApiException;

    /**
     * Callers test this before using the two organization methods, since an implementation may not
     * support them.
     */
    boolean isOrganizationApiSupported();

    boolean assignUserToOrganization(String userKey, String adminUserKey, String organizationName, boolean createIfUnknown) throws AtlasCompatApiException;

    /*
     * Creates an organization with the specified name.
     *
     * return Integer organization id
     *
     */
    int createOrganization(String organizationName, String adminUserKey) throws AtlasCompatApiException;

}

/* Stand-in for the Service Desk 4 API (com.atlassian.servicedesk.api), answering values and throwing ServiceDeskServiceException: customer organizations. */
package com.atlassian.servicedesk.api.organization;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

/**
 * Only the create, look-up and add calls are declared, while the Service Desk API also has calls
 * to delete organizations and to remove users or service desks from them.
 */
public interface OrganizationService {
    CustomerOrganization getById(ApplicationUser user, int organizationId);

    PagedResponse<CustomerOrganization> getOrganizations(ApplicationUser user, OrganizationsQuery query);

    CustomerOrganization createOrganization(ApplicationUser user, CreateOrganizationParameters parameters);

    void addUsersToOrganization(ApplicationUser user, UsersOrganizationUpdateParameters parameters);

    void addOrganizationToServiceDesk(ApplicationUser user, OrganizationServiceDeskUpdateParameters parameters);

    default CreateOrganizationParameters.Builder newCreateBuilder() {
        return new CreateOrganizationParameters.Builder();
    }

    default OrganizationsQuery.Builder newOrganizationsQueryBuilder() {
        return new OrganizationsQuery.Builder();
    }

    default UsersOrganizationUpdateParameters.Builder newUsersOrganizationUpdateParametersBuilder() {
        return new UsersOrganizationUpdateParameters.Builder();
    }

    default OrganizationServiceDeskUpdateParameters.Builder newOrganizationServiceDeskUpdateParametersBuilder() {
        return new OrganizationServiceDeskUpdateParameters.Builder();
    }
}

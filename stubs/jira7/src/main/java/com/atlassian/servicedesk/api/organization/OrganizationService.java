/* Stand-in for the Service Desk 3 API (com.atlassian.servicedesk.api), answering Either<AnError, ...>: customer organizations. */
package com.atlassian.servicedesk.api.organization;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Unit;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.pocketknife.api.commons.error.AnError;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

/**
 * Only the create, look-up and add calls are declared, while the Service Desk API also has calls
 * to delete organizations and to remove users or service desks from them.
 */
public interface OrganizationService {
    Either<AnError, CustomerOrganization> getById(ApplicationUser user, int organizationId);

    Either<AnError, PagedResponse<CustomerOrganization>> getOrganizations(ApplicationUser user, OrganizationsQuery query);

    Either<AnError, CustomerOrganization> createOrganization(ApplicationUser user, CreateOrganizationParameters parameters);

    Either<AnError, Unit> addUsersToOrganization(ApplicationUser user, UsersOrganizationUpdateParameters parameters);

    Either<AnError, Unit> addOrganizationToServiceDesk(ApplicationUser user, OrganizationServiceDeskUpdateParameters parameters);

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

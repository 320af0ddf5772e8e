/* Stand-in for the host's Service Desk API (com.atlassian.servicedesk.api), alike in versions 3 and 4: users to add to an organization. */
package com.atlassian.servicedesk.api.organization;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

public final class UsersOrganizationUpdateParameters {
    private final CustomerOrganization organization;
    private final Set<ApplicationUser> users;

    private UsersOrganizationUpdateParameters(CustomerOrganization organization, Set<ApplicationUser> users) {
        this.organization = organization;
        this.users = users;
    }

    public CustomerOrganization getOrganization() {
        return organization;
    }

    public Set<ApplicationUser> getUsers() {
        return users;
    }

    public static final class Builder {
        private CustomerOrganization organization;
        private Set<ApplicationUser> users = Set.of();

        public Builder organization(CustomerOrganization organization) {
            this.organization = organization;
            return this;
        }

        public Builder users(Set<ApplicationUser> users) {
            this.users = users;
            return this;
        }

        public UsersOrganizationUpdateParameters build() {
            return new UsersOrganizationUpdateParameters(organization, users);
        }
    }
}

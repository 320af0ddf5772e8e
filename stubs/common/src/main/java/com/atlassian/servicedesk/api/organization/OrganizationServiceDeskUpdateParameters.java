/* Stand-in for the host's Service Desk API (com.atlassian.servicedesk.api), alike in versions 3 and 4: an organization to add to a service desk. */
package com.atlassian.servicedesk.api.organization;

public final class OrganizationServiceDeskUpdateParameters {
    private final CustomerOrganization organization;
    private final int serviceDeskId;

    private OrganizationServiceDeskUpdateParameters(CustomerOrganization organization, int serviceDeskId) {
        this.organization = organization;
        this.serviceDeskId = serviceDeskId;
    }

    public CustomerOrganization getOrganization() {
        return organization;
    }

    public int getServiceDeskId() {
        return serviceDeskId;
    }

    public static final class Builder {
        private CustomerOrganization organization;
        private int serviceDeskId;

        public Builder organization(CustomerOrganization organization) {
            this.organization = organization;
            return this;
        }

        public Builder serviceDeskId(int serviceDeskId) {
            this.serviceDeskId = serviceDeskId;
            return this;
        }

        public OrganizationServiceDeskUpdateParameters build() {
            return new OrganizationServiceDeskUpdateParameters(organization, serviceDeskId);
        }
    }
}

/* Stand-in for the host's Service Desk API (com.atlassian.servicedesk.api), alike in versions 3 and 4: an organization of customers. */
package com.atlassian.servicedesk.api.organization;

public interface CustomerOrganization {
    int getId();

    String getName();
}

/* Stand-in for the host's Service Desk API (com.atlassian.servicedesk.api), alike in versions 3 and 4: which organizations to list. */
package com.atlassian.servicedesk.api.organization;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public final class OrganizationsQuery {
    private final PagedRequest pagedRequest;

    private OrganizationsQuery(PagedRequest pagedRequest) {
        this.pagedRequest = pagedRequest;
    }

    public PagedRequest getPagedRequest() {
        return pagedRequest;
    }

    public static final class Builder {
        private PagedRequest pagedRequest;

        public Builder pagedRequest(PagedRequest pagedRequest) {
            this.pagedRequest = pagedRequest;
            return this;
        }

        public OrganizationsQuery build() {
            return new OrganizationsQuery(pagedRequest);
        }
    }
}

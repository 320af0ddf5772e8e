/* Stand-in for the host's Service Desk API (com.atlassian.servicedesk.api), alike in versions 3 and 4: one page of a listing. */
package com.atlassian.servicedesk.api.util.paging;

public interface PagedResponse<T> extends Iterable<T> {
    boolean hasNextPage();
}

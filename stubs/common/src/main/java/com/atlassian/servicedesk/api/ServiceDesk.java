/* Stand-in for the host's Service Desk API (com.atlassian.servicedesk.api), alike in versions 3 and 4: a service desk. */
package com.atlassian.servicedesk.api;

public interface ServiceDesk {
    int getId();
}

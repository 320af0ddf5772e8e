/* Stand-in for the Service Desk 4 API (com.atlassian.servicedesk.api), answering values and throwing ServiceDeskServiceException: the failure. */
package com.atlassian.servicedesk.api;

public class ServiceDeskServiceException extends RuntimeException {
    public ServiceDeskServiceException(String message) {
        super(message);
    }
}

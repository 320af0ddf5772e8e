/* Stand-in for the host's application API (com.atlassian.application.api): an installed application. */
package com.atlassian.application.api;

public interface Application {
    String getVersion();
}

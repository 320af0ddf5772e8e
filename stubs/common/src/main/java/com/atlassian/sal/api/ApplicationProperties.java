/* Stand-in for the host's SAL API (com.atlassian.sal.api): facts about the running product. */
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getPlatformId();

    String getDisplayName();

    String getVersion();
}

/* Stand-in for the host's Jira API (com.atlassian.jira): static access to Jira's components, here those the in-memory Jira registered. */
package com.atlassian.jira.component;

import standin.jira.JiraHost;

public final class ComponentAccessor {
    private ComponentAccessor() {
    }

    /** the component of the given type, null if there is none */
    public static <T> T getOSGiComponentInstanceOfType(Class<T> componentClass) {
        return componentClass.cast(JiraHost.COMPONENTS.get(componentClass));
    }
}

/*
 * Common base for Service Desk API implementations; its constructor only passes the component
 * classes to check on to JiraComponentAccessor.
 */
package de.priritor.atlascompat.jira;

import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;

/**
 * Definition of a common base class.
 */
public abstract class JiraServiceDeskApiBase extends JiraComponentAccessor implements JiraServiceDeskApi {

    public JiraServiceDeskApiBase(Iterable<Class<?>> componentClassesToCheck) throws AtlasCompatApiException {
        super(componentClassesToCheck);
    }
}

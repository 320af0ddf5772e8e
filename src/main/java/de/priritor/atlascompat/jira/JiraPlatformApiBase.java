/*
 * Abstract base joining JiraPlatformApi to the shared component accessor; subclasses pass the
 * component classes to check to its constructor.
 */
package de.priritor.atlascompat.jira;

import de.priritor.atlascompat.api.JiraPlatformApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;

/**
 * Definition of a common base class.
 */
public abstract class JiraPlatformApiBase extends JiraComponentAccessor implements JiraPlatformApi {

    public JiraPlatformApiBase(Iterable<Class<?>> componentClassesToCheck) throws AtlasCompatApiException {
        super(componentClassesToCheck);
    }
}

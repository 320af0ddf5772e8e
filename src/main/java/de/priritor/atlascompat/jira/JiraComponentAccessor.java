package de.priritor.atlascompat.jira;

import com.atlassian.jira.component.ComponentAccessor;

import de.priritor.atlascompat.api.exception.AtlasCompatComponentException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Gets the host's components and checks at construction that the needed ones are there.
 */
public abstract class JiraComponentAccessor {

    /**
     * All classes are checked and every missing one is reported together. Any missing class aborts
     * construction.
     */
    public JiraComponentAccessor(Iterable<Class<?>> componentClassesToCheck) throws AtlasCompatComponentException {
        List<String> missing = new ArrayList<>();
        for (Class<?> componentClass : componentClassesToCheck) {
            if (getComponent(componentClass) == null) {
                missing.add(componentClass.getName());
            }
        }
        if (!missing.isEmpty()) {
            // getLogger is called from this constructor, before subclass fields are set. It must
            // therefore not depend on instance fields.
            getLogger().debug("Host components missing or not ready: {}", missing);
            throw new AtlasCompatComponentException("Host components missing or not ready: " + String.join(", ", missing));
        }
    }

    /**
     * @return the host's component of the given type, null if there is none
     */
    public <T> T getComponent(Class<T> componentClass) {
        return ComponentAccessor.getOSGiComponentInstanceOfType(componentClass);
    }

    protected abstract Logger getLogger();
}

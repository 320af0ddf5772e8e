/*
 * Answers Jira platform questions through components looked up with ComponentAccessor's OSGi
 * lookup: whether an application is installed, its version, and the user key for a user name. The
 * constructor passes the two component classes it needs to the base class, then resolves
 * ApplicationManager and UserManager once and keeps them for every later call.
 */
package de.priritor.atlascompat.jira73;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.fugue.Option;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.jira.JiraPlatformApiBase;

import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraPlatform73Api extends JiraPlatformApiBase {

    private final static Logger logger = LoggerFactory.getLogger(JiraPlatform73Api.class);

    private final ApplicationManager applicationManager;
    private final UserManager userManager;

    /**
     * Each field holds whatever getComponent returns, which is null when the component class
     * cannot be loaded.
     */
    public JiraPlatform73Api() throws AtlasCompatApiException {
        super(Arrays.asList(ApplicationManager.class, UserManager.class));
        applicationManager = getComponent(ApplicationManager.class);
        userManager = getComponent(UserManager.class);
    }

    
    @Override
    protected Logger getLogger() {
        return logger;
    }
    

    /**
     * A NoClassDefFoundError from the lookup is logged and turned into a null result instead of
     * being propagated.
     */
    @Override
    public <T> T getComponent(Class<T> clazz) {
        try {
            return ComponentAccessor.getOSGiComponentInstanceOfType(clazz);
        } catch (NoClassDefFoundError e) {
            logger.error("Component {} not found", clazz.getName());
            return null;
        }
    }
    


    @Override
    public boolean isApplicationInstalled(String applicationKey) {
        return applicationManager.getApplication(ApplicationKey.valueOf(applicationKey)).isDefined();
    }


    /**
     * An undefined Option for the key becomes Optional.empty(); otherwise the application's
     * version string is wrapped.
     */
    @Override
    public Optional<String> getApplicationVersion(String applicationKey) {
        Option<Application> application = applicationManager.getApplication(ApplicationKey.valueOf(applicationKey));
        if (application.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(application.get().getVersion());
    }

    @Override
    public Optional<String> getUserKeyByName(String userName) throws AtlasCompatApiException {
        // An unknown name gives an empty Optional, not an error. Any exception from the lookup,
        // runtime ones included, is rethrown as AtlasCompatApiException with the cause kept.
        try {
            ApplicationUser user = userManager.getUserByName(userName);

            if (user == null) {
                return Optional.empty();
            }

            return Optional.of(user.getKey());

        } catch (Exception e) {
            throw new AtlasCompatApiException("Exception while trying to get user key for name", e);
        }
    }
    
    
    
}

/*
 * Implements the platform API for Jira 7.0 up to 7.3 on top of ApplicationManager and UserManager.
 * Both are listed for checking in the constructor and then fetched through the shared component
 * accessor. Application lookups map Jira's Fugue Option results onto java.util.Optional, and the
 * user lookup wraps failures in AtlasCompatApiException.
 */
package de.priritor.atlascompat.jira70;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.jira.JiraPlatformApiBase;

import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common API for Jira >= 7.0.0 and < 7.3
 */
public class JiraPlatform70Api extends JiraPlatformApiBase {

    private final static Logger logger = LoggerFactory.getLogger(JiraPlatform70Api.class);

    /**
     * Field initializers run only after the superclass constructor returns, so these lookups
     * happen after the listed components were checked.
     */
    private final ApplicationManager applicationManager = getComponent(ApplicationManager.class);

    private final UserManager userManager = getComponent(UserManager.class);

    public JiraPlatform70Api() throws AtlasCompatApiException {
        super(Arrays.asList(ApplicationManager.class,
                UserManager.class));
    }

    @Override
    public boolean isApplicationInstalled(String applicationKey) {
        // ApplicationKey.valueOf converts the raw key; isDefined on the Fugue Option is true only
        // when Jira knows that application.
        return this.applicationManager.getApplication(ApplicationKey.valueOf(applicationKey)).isDefined();
    }

    @Override
    public Optional<String> getApplicationVersion(String applicationKey) {
        Option<Application> application = this.applicationManager.getApplication(ApplicationKey.valueOf(applicationKey));

        // An unknown key gives empty; otherwise the application's version string is returned.
        if(application.isEmpty()) {
            return Optional.empty();
        }
        else {
            return Optional.of(application.get().getVersion());
        }
    }

    @Override
    public Optional<String> getUserKeyByName(String userName) throws AtlasCompatApiException {
        try {
            ApplicationUser user = userManager.getUserByName(userName);

            if(user == null) {
                return Optional.empty();
            }
            else {
                return Optional.of(user.getKey());
            }
        } catch(Exception e) {
            throw new AtlasCompatApiException("Exception while trying to get user key for name", e);
        }
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }
}

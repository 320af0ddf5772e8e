/*
 * Adapts Jira 8 platform services to the compatibility API. The constructor hands the two required
 * service classes to the base class, then resolves each one through getComponent into a field. The
 * instance methods delegate to the resolved application manager and user manager. Application
 * lookups turn the platform's Fugue Option into a java.util.Optional, and failures in user lookups
 * are wrapped in AtlasCompatApiException.
 */
package de.priritor.atlascompat.jira8;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.jira.JiraPlatformApiBase;

import io.atlassian.fugue.Option;

import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraPlatform8Api extends JiraPlatformApiBase
{
	private static final Logger logger = LoggerFactory.getLogger(JiraPlatform8Api.class);
	
	
	private final ApplicationManager applicationManager;
	private final UserManager userManager;
	
	
    public JiraPlatform8Api() throws AtlasCompatApiException
    {
        // The required classes go to the base constructor first, and the fields below are then
        // filled one by one through getComponent.
        super(Arrays.asList(ApplicationManager.class, UserManager.class));
        
        applicationManager = getComponent(ApplicationManager.class);
        userManager = getComponent(UserManager.class);
    }
	
	
	@Override
	protected Logger getLogger()
	{
		return logger;
	}
	
	
    @Override
    public <T> T getComponent(Class<T> clazz)
    {
        try
        {
            // A NoClassDefFoundError, raised when the requested class cannot be loaded, is logged
            // and becomes a null return instead of propagating.
            return ComponentAccessor.getOSGiComponentInstanceOfType(clazz);
        }
        catch(NoClassDefFoundError e)
        {
            logger.error("Component {} not found", clazz.getName());
        }

        return null;
    }
	

	@Override
	public boolean isApplicationInstalled(String applicationKey)
	{
		// True when the Option returned for the key holds an application.
		return applicationManager.getApplication(ApplicationKey.valueOf(applicationKey)).isDefined();
	}

	
	@Override
	public Optional<String> getApplicationVersion(String applicationKey)
	{
		// An empty Option maps to Optional.empty(), otherwise the application's version string is
		// wrapped.
		Option<Application> application = applicationManager.getApplication(ApplicationKey.valueOf(applicationKey));
		if(application.isEmpty())
		{
			return Optional.empty();
		}
		else
		{
			return Optional.of(application.get().getVersion());
		}
	}

	
	@Override
	public Optional<String> getUserKeyByName(String userName) throws AtlasCompatApiException
	{
		try
		{
			// An unknown name yields Optional.empty(), while any exception from the lookup,
			// checked or runtime, is rethrown wrapped with the original as cause.
			ApplicationUser user = userManager.getUserByName(userName);
			if(user == null)
			{
				return Optional.empty();
			}
			else
			{
				return Optional.of(user.getKey());
			}
		}
		catch(Exception e)
		{
			throw new AtlasCompatApiException("Exception while trying to get user key for name", e);
		}
	}
}

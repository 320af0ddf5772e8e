/*
 * Implements the Service Desk part of the compatibility API for Jira 8. The constructor hands
 * seven required service classes to the base class and resolves each one into a field. Permission
 * and comment checks look the user up by key and answer false when no user is found. Organization
 * assignment finds an organization by name through paged queries driven by the inner
 * PagedRequestImpl, optionally creates it, and then adds the user. Creating an organization also
 * attaches it to each service desk project that isArchivedProject does not report as archived.
 */
package de.priritor.atlascompat.jira8;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.ServiceDeskServiceException;
import com.atlassian.servicedesk.api.comment.ServiceDeskComment;
import com.atlassian.servicedesk.api.comment.ServiceDeskCommentService;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.organization.OrganizationServiceDeskUpdateParameters;
import com.atlassian.servicedesk.api.organization.OrganizationsQuery;
import com.atlassian.servicedesk.api.organization.UsersOrganizationUpdateParameters;
import com.atlassian.servicedesk.api.permission.ServiceDeskPermissionService;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.jira.JiraServiceDeskApiBase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraServiceDesk4Api extends JiraServiceDeskApiBase
{
	private static final Logger logger = LoggerFactory.getLogger(JiraServiceDesk4Api.class);
	
	
	private final UserManager userManager;
	private final IssueManager issueManager;

	private final ProjectManager projectManager;
	private final ServiceDeskCommentService serviceDeskCommentService;
    private final ServiceDeskPermissionService serviceDeskPermissionService;
    
	private final ServiceDeskManager serviceDeskManager;
    
	private final OrganizationService organizationService;
	
	
	public JiraServiceDesk4Api() throws AtlasCompatApiException
	{
		super(Arrays.asList(
			UserManager.class,
			IssueManager.class,
			ServiceDeskPermissionService.class,
			ServiceDeskCommentService.class,
			ServiceDeskManager.class,
			OrganizationService.class,
			ProjectManager.class
		));
		
        userManager = getComponent(UserManager.class);
        issueManager = getComponent(IssueManager.class);
        projectManager = getComponent(ProjectManager.class);
        serviceDeskCommentService = getComponent(ServiceDeskCommentService.class);
        serviceDeskPermissionService = getComponent(ServiceDeskPermissionService.class);
        serviceDeskManager = getComponent(ServiceDeskManager.class);
        organizationService = getComponent(OrganizationService.class);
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
            // This is the same lookup as in the platform API: a class that cannot be loaded gives
            // a logged error and a null return.
            return ComponentAccessor.getOSGiComponentInstanceOfType(clazz);
        }
        catch(NoClassDefFoundError e)
        {
        	logger.error("Component {} not found", clazz.getName());
        }

        return null;
    }

    
    @Override
    public boolean isCustomer(final String userKey, final Long issueId)
	{
		// An unknown key is logged and answered with false rather than an exception, so a caller
		// cannot tell it apart from a non-customer.
		ApplicationUser user = userManager.getUserByKey(userKey);
		if(user == null)
		{
			logger.error("Got a null user for a supposedly existing user with userKey {}", userKey);
			return false;
		}
		
		// The issue is passed on as the issue manager returns it, and the permission service
		// decides customer status for this user and issue pair.
		Issue issue = issueManager.getIssueObject(issueId);
		
		return serviceDeskPermissionService.isCustomer(user, issue);
	}
    
    
    @Override
    public boolean isPublicComment(final String userKey, final Long commentId)
    {
    	ApplicationUser user = userManager.getUserByKey(userKey);
		if(user == null)
		{
			logger.error("Got a null user for a supposedly existing user with userKey {}", userKey);
			return false;
		}
		
		// The comment is fetched as the given user, and its public flag is returned directly.
		ServiceDeskComment serviceDeskCommentFromJiraComment = serviceDeskCommentService.getServiceDeskCommentById(user, commentId);
		return serviceDeskCommentFromJiraComment.isPublic();
    }
    
    
    @Override
	public boolean isOrganizationApiSupported()
	{
    	// This is always true here, so callers may use the organization methods below.
    	return true;
	}
    
    
    @Override
    public boolean assignUserToOrganization(@Nonnull String userKey, @Nonnull String adminUserKey, @Nonnull String organizationName, boolean createIfUnknown) throws AtlasCompatApiException
    {
    	// get admin user and targeted user:
    	ApplicationUser applicationUser = userManager.getUserByKey(userKey);
    	// Both users are looked up before either is checked, and the target user is checked first,
    	// so a call with two unknown keys reports the target user.
    	ApplicationUser adminUser = userManager.getUserByKey(adminUserKey);
    	if(applicationUser == null)
		{
			throw new AtlasCompatApiException("Could not find applicationUser with key " + userKey);
		}
    	if(adminUser == null)
		{
			throw new AtlasCompatApiException("Could not find adminUser with key " + adminUserKey);
		}

    	// get the organization:
    	CustomerOrganization customerOrganization = findOrganizationByName(organizationName, adminUser);

    	// if not found, maybe create it?:
    	if(customerOrganization == null)
    	{
    		if(createIfUnknown)
    		{
    			// createOrganization looks the admin up again by key and also adds the
    			// organization to service desk projects. The returned id is then used to reload
    			// the organization as the admin.
    			int customerOrganizationCreatedId = createOrganization(organizationName, adminUserKey);
    			customerOrganization = organizationService.getById(adminUser, customerOrganizationCreatedId);
    			if(customerOrganization == null)
    			{
    				throw new AtlasCompatApiException("Could not retrieve newly created organization " + organizationName + " with Id " + customerOrganizationCreatedId);
    			}
    		}

    		// The organization can only be null here when createIfUnknown is false, because the
    		// branch above either sets a non-null organization or throws.
    		if(customerOrganization == null)
    		{
    			throw new AtlasCompatApiException("Could not find organization " + organizationName + ", createIfUnknown = " + createIfUnknown);
    		}
    	}

    	// assign user to organization:
		UsersOrganizationUpdateParameters updateParameters = organizationService.newUsersOrganizationUpdateParametersBuilder()
		        .organization(customerOrganization)
		        .users(Collections.singleton(applicationUser))
		        .build();
		
		try
		{
			// The admin performs the update. A ServiceDeskServiceException is wrapped with the
			// original as cause, and only success reaches the true return.
			organizationService.addUsersToOrganization(adminUser, updateParameters);
		}
		catch (ServiceDeskServiceException e)
		{
			throw new AtlasCompatApiException("Exception while adding user " + applicationUser + " to orgamization " + organizationName, e);
		}
		
    	return true;
    }
    
    
    /**
     * @return null if organization does not exist, CustomerOrganization object otherwise
     */
    @Nullable
    private CustomerOrganization findOrganizationByName(@Nonnull String organizationName, @Nonnull ApplicationUser adminUser)
    {
		// A fresh request starts at offset 0. Each loop pass calls nextPage first, which keeps
		// offset 0 on the first pass and then moves on by 20, so the passes query offsets 0, 20,
		// 40 and so on.
		PagedRequestImpl pagedRequest = new PagedRequestImpl();
		PagedResponse<CustomerOrganization> pagedResponse;
		CustomerOrganization organization;
		do
		{
			pagedRequest.nextPage();
			
			OrganizationsQuery query = organizationService.newOrganizationsQueryBuilder()
				.pagedRequest(pagedRequest)
				.build();

			pagedResponse = organizationService.getOrganizations(adminUser, query);

			// The loop ends on the first page that holds a matching name, or when the response
			// reports no further page. For example, an organization on the third page is found at
			// offset 40 after two misses.
			organization = findByName(organizationName, pagedResponse);
		}
		while(organization == null && pagedResponse.hasNextPage());

		return organization;
    }

    
    @Nullable
    private CustomerOrganization findByName(String organizationName, PagedResponse<CustomerOrganization> pagedResponse)
    {
    	for(CustomerOrganization organization : pagedResponse)
		{
			// Names are compared with String.equals, so matching is exact and case-sensitive, and
			// the first match in page order wins.
			if(organization.getName().equals(organizationName))
			{
				return organization;
			}
		}
		
    	return null;
    }
    
    
    @Override
    public int createOrganization(@Nonnull String organizationName, @Nonnull String adminUserKey) throws AtlasCompatApiException
    {
    	// The admin is resolved again here because this public method takes only the key.
    	ApplicationUser adminUser = userManager.getUserByKey(adminUserKey);
		if(adminUser == null)
		{
			throw new AtlasCompatApiException("createOrganization: Could not fetch admin user with key " + adminUserKey);
		}
		
		try
		{
			CustomerOrganization customerOrganization = organizationService.createOrganization(
				adminUser,
				organizationService.newCreateBuilder().name(organizationName).build()
			);
			
			try
			{
				// The organization already exists when this runs, so a failure while adding it to
				// service desks is thrown after creation has succeeded. The wrapped exception
				// keeps the original as cause.
				AddOrganizationToAllServicedesks(adminUser, customerOrganization, organizationService);
			}
			catch(AtlasCompatApiException e)
			{
				throw new AtlasCompatApiException(e);
			}
			
			// assignUserToOrganization uses this numeric id to reload the created organization.
			return customerOrganization.getId();
		}
		catch(ServiceDeskServiceException e)
		{
			throw new AtlasCompatApiException("Creating organization " + organizationName + " failed.", e);
		}
    }
    
    
    private void AddOrganizationToAllServicedesks(@Nonnull ApplicationUser adminUser, @Nonnull CustomerOrganization customerOrganization, @Nonnull OrganizationService organizationService)
	    throws AtlasCompatApiException
	{
	    // Every project is scanned, and only those with project type key service_desk that
	    // isArchivedProject does not report as archived receive the organization.
	    List<Project> projects = projectManager.getProjects();
	    for(Project project : projects)
	    {
	    	try
	    	{
				if(project.getProjectTypeKey().getKey().equals("service_desk") && !isArchivedProject(project))
				{
					ServiceDesk serviceDesk = serviceDeskManager.getServiceDeskForProject(project);
					logger.info("Found Jira ServiceDesk {} with ServiceDeskId {}, now adding new organization to it.", project.getKey(), serviceDesk.getId());
			        OrganizationServiceDeskUpdateParameters organizationServiceDeskUpdateParameters = organizationService.newOrganizationServiceDeskUpdateParametersBuilder()
					    .organization(customerOrganization)
					    .serviceDeskId(serviceDesk.getId())
					    .build();
			        organizationService.addOrganizationToServiceDesk(adminUser, organizationServiceDeskUpdateParameters);
				}
	    	}
	    	catch(Exception e)
	    	{
	    		// The first exception in any project stops the loop, so desks handled earlier keep
	    		// the organization and later ones are not visited.
	    		throw new AtlasCompatApiException("Exception in AddOrganizationToAllServicedesks(...)", e);
	    	}
	    }
	}
    
    
	/**
	 * Calls Project.isArchived() through reflection, since it may not exist on every Project version.
	 * @return false if the method is missing or cannot be invoked, its result otherwise
	 */
	private boolean isArchivedProject(@Nonnull Project project)
	{
		Class<?> projectClass = Project.class;
		String methodName = "isArchived";

		// get method:
		Method methodToInvoke;
		try
		{
			// getDeclaredMethod searches only the Project type itself, not its supertypes, so a
			// method declared elsewhere counts as missing.
			methodToInvoke = projectClass.getDeclaredMethod(methodName);
		}
		catch(NoSuchMethodException e)
		{
			// method not found
			return false;
		}
		// setAccessible lets invoke proceed even if the reflected method is not public.
		methodToInvoke.setAccessible(true);

		// invoke method:
		Object returnValue;
		try
		{
			returnValue = methodToInvoke.invoke(project);
		}
		catch(IllegalAccessException | InvocationTargetException e)
		{
			return false;
		}

		// return result:
		if(returnValue instanceof Boolean)
		{
			return (boolean)returnValue;
		}
		
		// A null or non-Boolean return value is treated as not archived.
		return false;
	}
	

	
	/**
	 * Supplies the start and limit that findOrganizationByName passes into each organization
	 * query. The first nextPage call only marks the request as started, so page one is not
	 * skipped.
	 */
	private class PagedRequestImpl implements PagedRequest
	{
		private int start = 0;
		/**
		 * The page size of 20 is both the limit sent with every query and the step by which start
		 * grows.
		 */
		private final static int LIMIT = 20;
		private boolean nextPageCalled = false;
		void nextPage()
		{
			if(!nextPageCalled)
			{
				// first call: stay on the first page
				this.nextPageCalled = true;
			}
			else
			{
				this.start += LIMIT;
			}
		}

		@Override
		public int getStart()
		{
			return start;
		}

		@Override
		public int getLimit()
		{
			return LIMIT;
		}
	}
}

/*
 * Bridges Jira Service Desk services for three kinds of question: whether a user is a customer on
 * an issue, whether a comment is public, and customer organization membership. Service results
 * arrive as Either values. Left (error) results become false in the boolean checks and become
 * AtlasCompatApiException in the organization calls. Assigning a user first searches all
 * organizations page by page by exact name. If creation is allowed and no match is found, it
 * creates the organization, attaches it to every non-archived service desk project, and re-reads
 * it by id before adding the user.
 */
package de.priritor.atlascompat.jira73;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Unit;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.pocketknife.api.commons.error.AnError;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskManager;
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

public class JiraServiceDesk33Api extends JiraServiceDeskApiBase {
    private final static Logger logger = LoggerFactory.getLogger(JiraServiceDesk33Api.class);

    private final UserManager userManager;
    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final ServiceDeskCommentService serviceDeskCommentService;
    private final ServiceDeskPermissionService serviceDeskPermissionService;
    private final ServiceDeskManager serviceDeskManager;
    private final OrganizationService organizationService;

    /**
     * All seven components are resolved once here and shared by every method; a component whose
     * class cannot be loaded leaves its field null.
     */
    public JiraServiceDesk33Api() throws AtlasCompatApiException {
        super(Arrays.asList(UserManager.class, IssueManager.class, ServiceDeskPermissionService.class,
                ServiceDeskCommentService.class, ServiceDeskManager.class, OrganizationService.class, ProjectManager.class));
        userManager = getComponent(UserManager.class);
        issueManager = getComponent(IssueManager.class);
        serviceDeskCommentService = getComponent(ServiceDeskCommentService.class);
        serviceDeskPermissionService = getComponent(ServiceDeskPermissionService.class);
        serviceDeskManager = getComponent(ServiceDeskManager.class);
        organizationService = getComponent(OrganizationService.class);
        projectManager = getComponent(ProjectManager.class);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }
    
    /**
     * Same lookup as the platform class: a NoClassDefFoundError is logged and yields null.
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
    public boolean isCustomer(String userKey, Long issueId) {
        // An unknown user key is logged and gives false. A Left from the permission service also
        // gives false, so false does not separate these failures from a real non-customer.
        final ApplicationUser user = userManager.getUserByKey(userKey);

        if (user == null) {
            logger.error("Got a null user for a supposedly existing user with userKey {}", userKey);

            return false;
        }

        final Issue issue = issueManager.getIssueObject(issueId);

        boolean isCustomer = false;
        final Either<AnError, Boolean> userIsCustomer = serviceDeskPermissionService.isCustomer(user, issue);
        if (userIsCustomer.isRight()) {
            isCustomer = userIsCustomer.right().get();
        }

        logger.debug("User '{}' is customer = {}", user.getUsername(), isCustomer);

        return isCustomer;
    }



    @Override
    public boolean isPublicComment(String userKey, Long commentId) {
        final ApplicationUser user = userManager.getUserByKey(userKey);

        if (user == null) {
            logger.error("Got a null user for a supposedly existing user with userKey {}", userKey);

            return false;
        }

        boolean isJsdPublic = false;

        // The comment is read as the given user. Any Left, for example a comment the service
        // cannot return, leaves the result false.
        final Either<AnError, ServiceDeskComment> serviceDeskCommentFromJiraComment = serviceDeskCommentService.getServiceDeskCommentById(user, commentId);

        if (serviceDeskCommentFromJiraComment.isRight()) {
            isJsdPublic = serviceDeskCommentFromJiraComment.right().get().isPublic();
        }

        return isJsdPublic;
    }

    @Override
    public boolean isOrganizationApiSupported() {
        // Always true for this implementation, telling callers the organization methods below are
        // usable.
        return true;
    }

    @Override
    public boolean assignUserToOrganization(@Nonnull String userKey, @Nonnull String adminUserKey, @Nonnull String organizationName, boolean createIfUnknown) throws AtlasCompatApiException {
        // Both users are looked up before either is checked; the first missing one, checked in
        // this order, raises the exception.
        final ApplicationUser applicationUser = userManager.getUserByKey(userKey);
        final ApplicationUser adminUser = userManager.getUserByKey(adminUserKey);

        if (applicationUser == null) {
            throw new AtlasCompatApiException("Could not find applicationUser with key " + userKey);
        }

        if (adminUser == null) {
            throw new AtlasCompatApiException("Could not find adminUser with key " + adminUserKey);
        }

        // The organization list is read with the admin user's rights, so only organizations that
        // user can see are matched.
        CustomerOrganization customerOrganization = findOrganizationByName(organizationName, adminUser);

        if (customerOrganization == null) {
            if (createIfUnknown) {
                // createOrganization returns only an id, so the organization object is fetched
                // again by that id before the user can be added to it.
                final int customerOrganizationCreatedId = createOrganization(organizationName, adminUserKey);
                final Either<AnError, CustomerOrganization> organizationResult = organizationService.getById(adminUser, customerOrganizationCreatedId);
                if (organizationResult.isRight()) {
                    customerOrganization = organizationResult.right().get();
                }
                if (organizationResult.isLeft()) {
                    throw new AtlasCompatApiException("Could not retrieve newly created organization " + organizationName + " with Id " + customerOrganizationCreatedId);
                }
            }
            // Reached with a null organization when createIfUnknown is false, or in any case where
            // no organization object was obtained, so the method never continues without one.
            if (customerOrganization == null) {
                throw new AtlasCompatApiException("Could not find organization " + organizationName + ", createIfUnknown = " + createIfUnknown);
            }
        }

        // The update adds exactly one user, the one found by userKey, to the chosen organization.
        final UsersOrganizationUpdateParameters updateParameters = organizationService.newUsersOrganizationUpdateParametersBuilder()
                .organization(customerOrganization)
                .users(Collections.singleton(applicationUser))
                .build();

        final Either<AnError, Unit> addResult = organizationService.addUsersToOrganization(adminUser, updateParameters);

        if (addResult.isLeft()) {
            throw new AtlasCompatApiException("Assigning " + applicationUser.getName() + " to " + organizationName + " failed: " + addResult.left().map(error -> error.getMessage()));
        }

        if (addResult.isRight()) {
            return true;
        }

        return false;
    }


    @Nullable
    private CustomerOrganization findOrganizationByName(@Nonnull String organizationName, @Nonnull ApplicationUser adminUser) throws AtlasCompatApiException {
        // A single request object is reused and moved forward across queries. The loop ends at the
        // first page holding the name, or when the response reports no next page, and returns null
        // if no page matched. Example: with 45 organizations and the match at position 30, queries
        // run at start 0 and start 20, and the search stops after the second page.
        final PagedRequestImpl pagedRequest = new PagedRequestImpl();

        PagedResponse<CustomerOrganization> pagedResponse = null;
        CustomerOrganization organization = null;
        do {
            // The first call leaves start at 0, so the first query reads the first page.
            pagedRequest.nextPage();


            final OrganizationsQuery query = organizationService.newOrganizationsQueryBuilder()
                    .pagedRequest(pagedRequest)
                    .build();

            final Either<AnError, PagedResponse<CustomerOrganization>> either = organizationService.getOrganizations(adminUser, query);

            if (either.isLeft()) {
                throw new AtlasCompatApiException("Reading organizations failed: " + either.left().map(error -> error.getMessage()));
            }

            pagedResponse = either.right().get();
            organization = findByName(organizationName, pagedResponse);

        } while (organization == null && pagedResponse.hasNextPage());

        return organization;
    }

    @Nullable
    private CustomerOrganization findByName(@Nonnull String organizationName, @Nonnull PagedResponse<CustomerOrganization> pagedResponse) {
        // Matching is exact and case-sensitive with String.equals, and the first match in page
        // order wins.
        for (CustomerOrganization organization : pagedResponse) {
            if (organization.getName().equals(organizationName)) {
                return organization;
            }
        }

        return null;
    }

    @Override
    public int createOrganization(@Nonnull String organizationName, @Nonnull String adminUserKey) throws AtlasCompatApiException {
        final ApplicationUser adminUser = userManager.getUserByKey(adminUserKey);

        if (adminUser == null) {
            throw new AtlasCompatApiException("createOrganization: Could not fetch admin user with key " + adminUserKey);
        }

        // The organization is created with only a name, as the admin user.
        final Either<AnError, CustomerOrganization> createResult = organizationService.createOrganization(adminUser, organizationService.newCreateBuilder().name(organizationName).build());

        if (createResult.isLeft()) {
            throw new AtlasCompatApiException("Creating Organization " + organizationName + " failed: " + createResult.left().map(error -> error.getMessage()));
        }

        // The organization already exists before it is attached to the desks, so an exception
        // raised here leaves it created while the id is not returned.
        if (createResult.isRight()) {
            try {
                addOrganizationToAllServicedesks(adminUser, createResult.right().get(), organizationService);
            } catch (AtlasCompatApiException e) {
                throw new AtlasCompatApiException(e);
            }

            final CustomerOrganization customerOrganization = createResult.right().get();

            return customerOrganization.getId();
        }

        return -1;
    }

    private void addOrganizationToAllServicedesks(@Nonnull ApplicationUser adminUser, @Nonnull CustomerOrganization customerOrganization, @Nonnull OrganizationService organizationService) throws AtlasCompatApiException {
        final List<Project> projects = projectManager.getProjects();

        // Desks are handled in project order. The first failure ends the loop, so desks handled
        // before it keep the organization.
        for (Project project : projects) {

            try {

                // Only projects whose type key is service_desk are used; archived ones are
                // skipped.
                if (!project.getProjectTypeKey().getKey().equals("service_desk") || isArchivedProject(project)) {
                    continue;
                }

                // If the service desk lookup returns Left, right().get() throws. That exception,
                // like the AtlasCompatApiException thrown below, is caught by the catch block and
                // wrapped.
                final Integer serviceDeskId = serviceDeskManager.getServiceDeskForProject(project).right().get().getId();

                logger.info("Found Jira ServiceDesk {} with ServiceDeskId {}, now adding new organization to it.", project.getKey(), serviceDeskId);

                final OrganizationServiceDeskUpdateParameters organizationServiceDeskUpdateParameters = organizationService.newOrganizationServiceDeskUpdateParametersBuilder()
                        .organization(customerOrganization)
                        .serviceDeskId(serviceDeskId)
                        .build();

                final Either<AnError, Unit> addResult = organizationService.addOrganizationToServiceDesk(adminUser, organizationServiceDeskUpdateParameters);

                if (addResult.isLeft()) {
                    throw new AtlasCompatApiException("Adding organization " + customerOrganization.getName() + " to ServiceDesk " + project.getKey() + " failed: " + addResult.left().map(error -> error.getMessage()));
                }
            } catch (Exception e) {
                throw new AtlasCompatApiException("Exception in addOrganizationToAllServicedesks(...)", e);
            }
        }
    }

    /**
     * Reads the archived flag reflectively. The lookup uses getDeclaredMethod on the Project type,
     * so it finds isArchived only when Project itself declares it. A missing method, a failed
     * invocation or a non-Boolean result all count as not archived.
     */
    private boolean isArchivedProject(@Nonnull Project project) {
        final Class projectClass = Project.class;
        final String methodName = "isArchived";

        Method methodToInvoke = null;
        try {
            methodToInvoke = projectClass.getDeclaredMethod(methodName);
        } catch (NoSuchMethodException e) {

            return false;
        }

        methodToInvoke.setAccessible(true);

        Object returnValue = null;
        try {
            returnValue = methodToInvoke.invoke(project);
        } catch (IllegalAccessException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }

        if (returnValue instanceof Boolean)
            return (boolean) returnValue;

        return false;
    }

    /**
     * Implementation of an inner helper class to provide pagination support to the
     * Jira OrganizationService
     */
    private class PagedRequestImpl implements PagedRequest {

        /**
         * start is the offset of the current page. LIMIT is the page size sent with every query.
         */
        private int start = 0;
        private final static int LIMIT = 20;
        private boolean nextPageCalled = false;

        /**
         * The first call only sets the flag, so the first query reads offset 0. Later calls move
         * the offset by LIMIT each time: 0, then 20, then 40.
         */
        void nextPage() {
            if (!nextPageCalled) {
                nextPageCalled = true;
                return;
            }

            start += LIMIT;
        }


        @Override
        public int getStart() {
            return start;
        }


        @Override
        public int getLimit() {
            return LIMIT;
        }
    }

}

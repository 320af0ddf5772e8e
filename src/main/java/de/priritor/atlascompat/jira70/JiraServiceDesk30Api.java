/*
 * Implements the Service Desk API for versions 3.0 up to 3.3 using the Jira user and issue
 * managers plus the Service Desk permission and comment services. Components are fetched from the
 * OSGi registry through an overridden getComponent. Each check first resolves the user key to a
 * user and then asks the service, and a missing user or a service error gives false. Organization
 * support is reported as absent, and both organization methods always throw
 * AtlasCompatMethodNotSupportedException.
 */
package de.priritor.atlascompat.jira70;

import com.atlassian.fugue.Either;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.pocketknife.api.commons.error.AnError;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.comment.ServiceDeskComment;
import com.atlassian.servicedesk.api.comment.ServiceDeskCommentService;
import com.atlassian.servicedesk.api.permission.ServiceDeskPermissionService;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.api.exception.AtlasCompatMethodNotSupportedException;
import de.priritor.atlascompat.jira.JiraServiceDeskApiBase;

import java.util.Arrays;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common API for Jira Service Desk >= 3.0.0 and < 3.3.0
 */
public class JiraServiceDesk30Api extends JiraServiceDeskApiBase {

    private final static Logger logger = LoggerFactory.getLogger(JiraServiceDesk30Api.class);

    /**
     * These initializers run after the superclass constructor, and they call the getComponent
     * override below.
     */
    private final UserManager userManager = getComponent(UserManager.class);

    private final IssueManager issueManager = getComponent(IssueManager.class);

    private final ServiceDeskCommentService serviceDeskCommentService = getComponent(ServiceDeskCommentService.class);

    private final ServiceDeskPermissionService serviceDeskPermissionService = getComponent(ServiceDeskPermissionService.class);

    public JiraServiceDesk30Api() throws AtlasCompatApiException {
        super(Arrays.asList(UserManager.class,
                IssueManager.class,
                ServiceDeskPermissionService.class,
                ServiceDeskCommentService.class,
                ServiceDeskManager.class,
                ProjectManager.class));
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }


    /**
     * Fetches the instance from the OSGi registry through ComponentAccessor; if the class cannot
     * be loaded, the error is logged and null is returned, which leaves the field null.
     */
    @Override
    public <T> T getComponent(Class<T> clazz) {
        try {
            return ComponentAccessor.getOSGiComponentInstanceOfType(clazz);
        }
        catch(NoClassDefFoundError e) {
            logger.error("Component {} not found", clazz.getName());

            return null;
        }
    }

    @Override
    public boolean isCustomer(String userKey, Long issueId) {
        ApplicationUser user = userManager.getUserByKey(userKey);
        // A key that resolves to no user is logged and answered with false instead of being passed
        // on to the service.
        if(user == null) {
            logger.error("Got a null user for a supposedly existing user with userKey {}", userKey);
            return false;
        }

        Issue issue =  issueManager.getIssueObject(issueId);

        boolean isCustomer = false;
        Either<AnError, Boolean> userIsCustomer = serviceDeskPermissionService.isCustomer(user, issue);
        // The service returns an Either: Right holds the answer, and Left holds an error, which is
        // treated as not a customer.
        if (userIsCustomer.isRight()) {
            isCustomer = userIsCustomer.right().get();
        }
        logger.debug("User '{}' is customer = {}", user.getUsername(), isCustomer);

        return isCustomer;
    }

    @Override
    public boolean isPublicComment(String userKey, Long commentId) {
        ApplicationUser user = userManager.getUserByKey(userKey);
        if(user == null) {
            logger.error("Got a null user for a supposedly existing user with userKey {}", userKey);
            return false;
        }

        boolean isJsdPublic = false;
        Either<AnError, ServiceDeskComment> serviceDeskCommentFromJiraComment = serviceDeskCommentService.getServiceDeskCommentById(user, commentId);
        // Only a comment the service finds for this user can count as public; an error leaves the
        // result false.
        if(serviceDeskCommentFromJiraComment.isRight()) {
            isJsdPublic = serviceDeskCommentFromJiraComment.right().get().isPublic();
        }

        return isJsdPublic;
    }

    @Override
    public boolean isOrganizationApiSupported() {
        // Organizations need Service Desk 3.3, so callers should test this before calling the two
        // methods below.
        return false;
    }

    @Override
    public boolean assignUserToOrganization(@Nonnull String userKey, @Nonnull String adminUserKey, @Nonnull String organizationName, boolean createIfUnknown) throws AtlasCompatApiException {
        // Always throws, whatever the arguments; there is no fallback for older Service Desk
        // versions.
        throw new AtlasCompatMethodNotSupportedException("Organizations are not available in Jira Service Desk < 3.3.0");
    }

    @Override
    public int createOrganization(@Nonnull String organizationName, @Nonnull String adminUserKey) throws AtlasCompatApiException {
        throw new AtlasCompatMethodNotSupportedException("Organizations are not available in Jira Service Desk < 3.3.0");
    }
}

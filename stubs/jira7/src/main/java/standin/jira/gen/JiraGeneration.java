/* Stand-in host: the Jira 7 generation's services of the in-memory Jira (application manager, Service Desk 3). */
package standin.jira.gen;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.fugue.Unit;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.pocketknife.api.commons.error.AnError;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.comment.ServiceDeskCommentService;
import com.atlassian.servicedesk.api.organization.CreateOrganizationParameters;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.organization.OrganizationServiceDeskUpdateParameters;
import com.atlassian.servicedesk.api.organization.OrganizationsQuery;
import com.atlassian.servicedesk.api.organization.UsersOrganizationUpdateParameters;
import com.atlassian.servicedesk.api.permission.ServiceDeskPermissionService;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import standin.jira.JiraHost;
import standin.jira.JiraState;

/** Registers Jira 7's application manager on Jira 7, and Service Desk 3's services when Service Desk 3 is installed. */
public final class JiraGeneration implements Consumer<JiraState> {

    @Override
    public void accept(JiraState state) {
        Map<Class<?>, Object> components = JiraHost.COMPONENTS;
        if (state.major("jira-core") == 7) {
            // The application built here carries only the installed version string, while Jira's
            // Application also gives its key, name, description and more.
            components.put(ApplicationManager.class, (ApplicationManager) key -> {
                String version = state.applications.get(key.value());
                return version == null ? Option.none() : Option.some((Application) () -> version);
            });
        }
        if (state.major("jira-servicedesk") != 3) {
            return;
        }
        components.put(ServiceDeskManager.class, (ServiceDeskManager) project -> call(() -> state.serviceDesk(project)));
        // The user argument is ignored, so any comment the state finds is returned, whereas
        // Service Desk answers an error when the user may not see the comment.
        components.put(ServiceDeskCommentService.class, (ServiceDeskCommentService) (user, id) -> call(() -> state.comment(id)));
        components.put(ServiceDeskPermissionService.class,
                (ServiceDeskPermissionService) (user, issue) -> call(() -> state.isCustomer(user, issue)));
        // Each method here ignores the calling user, unlike Service Desk, which checks that user's
        // permissions and answers an error when they fall short.
        components.put(OrganizationService.class, new OrganizationService() {
            @Override
            public Either<AnError, CustomerOrganization> getById(ApplicationUser user, int organizationId) {
                return call(() -> state.organization(organizationId));
            }

            @Override
            public Either<AnError, PagedResponse<CustomerOrganization>> getOrganizations(ApplicationUser user, OrganizationsQuery query) {
                return call(() -> state.organizations(query));
            }

            @Override
            public Either<AnError, CustomerOrganization> createOrganization(ApplicationUser user, CreateOrganizationParameters parameters) {
                return call(() -> state.createOrganization(parameters));
            }

            @Override
            public Either<AnError, Unit> addUsersToOrganization(ApplicationUser user, UsersOrganizationUpdateParameters parameters) {
                return call(() -> {
                    state.addUsers(parameters);
                    return Unit.VALUE;
                });
            }

            @Override
            public Either<AnError, Unit> addOrganizationToServiceDesk(ApplicationUser user, OrganizationServiceDeskUpdateParameters parameters) {
                return call(() -> {
                    state.addToServiceDesk(parameters);
                    return Unit.VALUE;
                });
            }
        });
    }

    /** the answer as right, or the state's failure as left */
    private static <T> Either<AnError, T> call(Supplier<T> action) {
        try {
            return Either.right(action.get());
        } catch (IllegalArgumentException e) {
            String message = e.getMessage();
            return Either.left(() -> message);
        }
    }
}

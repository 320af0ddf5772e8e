/* Stand-in host: the Jira 8 generation's services of the in-memory Jira (application manager, Service Desk 4). */
package standin.jira.gen;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.ServiceDeskServiceException;
import com.atlassian.servicedesk.api.comment.ServiceDeskCommentService;
import com.atlassian.servicedesk.api.organization.CreateOrganizationParameters;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.organization.OrganizationServiceDeskUpdateParameters;
import com.atlassian.servicedesk.api.organization.OrganizationsQuery;
import com.atlassian.servicedesk.api.organization.UsersOrganizationUpdateParameters;
import com.atlassian.servicedesk.api.permission.ServiceDeskPermissionService;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

import io.atlassian.fugue.Option;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import standin.jira.JiraHost;
import standin.jira.JiraState;

/** Registers Jira 8's application manager on Jira 8, and Service Desk 4's services when Service Desk 4 is installed. */
public final class JiraGeneration implements Consumer<JiraState> {

    @Override
    public void accept(JiraState state) {
        Map<Class<?>, Object> components = JiraHost.COMPONENTS;
        if (state.major("jira-core") == 8) {
            // The application built here carries only the installed version string, while Jira's
            // Application also gives its key, name, description and more.
            components.put(ApplicationManager.class, (ApplicationManager) key -> {
                String version = state.applications.get(key.value());
                return version == null ? Option.none() : Option.some((Application) () -> version);
            });
        }
        if (state.major("jira-servicedesk") != 4) {
            return;
        }
        components.put(ServiceDeskManager.class, (ServiceDeskManager) project -> call(() -> state.serviceDesk(project)));
        // The user argument is ignored, so any comment the state finds is returned, whereas
        // Service Desk throws when the user may not see the comment.
        components.put(ServiceDeskCommentService.class, (ServiceDeskCommentService) (user, id) -> call(() -> state.comment(id)));
        components.put(ServiceDeskPermissionService.class,
                (ServiceDeskPermissionService) (user, issue) -> call(() -> state.isCustomer(user, issue)));
        // Each method here ignores the calling user, unlike Service Desk, which checks that user's
        // permissions and throws ServiceDeskServiceException when they fall short.
        components.put(OrganizationService.class, new OrganizationService() {
            @Override
            public CustomerOrganization getById(ApplicationUser user, int organizationId) {
                return call(() -> state.organization(organizationId));
            }

            @Override
            public PagedResponse<CustomerOrganization> getOrganizations(ApplicationUser user, OrganizationsQuery query) {
                return call(() -> state.organizations(query));
            }

            @Override
            public CustomerOrganization createOrganization(ApplicationUser user, CreateOrganizationParameters parameters) {
                return call(() -> state.createOrganization(parameters));
            }

            @Override
            public void addUsersToOrganization(ApplicationUser user, UsersOrganizationUpdateParameters parameters) {
                call(() -> {
                    state.addUsers(parameters);
                    return null;
                });
            }

            @Override
            public void addOrganizationToServiceDesk(ApplicationUser user, OrganizationServiceDeskUpdateParameters parameters) {
                call(() -> {
                    state.addToServiceDesk(parameters);
                    return null;
                });
            }
        });
    }

    /** the answer, or the state's failure as ServiceDeskServiceException */
    private static <T> T call(Supplier<T> action) {
        try {
            return action.get();
        } catch (IllegalArgumentException e) {
            throw new ServiceDeskServiceException(e.getMessage());
        }
    }
}

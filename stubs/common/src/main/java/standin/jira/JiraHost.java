/* Stand-in host: starts the in-memory Jira: its beans for the plug-in and the components ComponentAccessor hands out. */
package standin.jira;

import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import standin.crowd.CrowdStore;
import standin.host.HostEnvironment;

public final class JiraHost {
    /** the components of the Jira started last, by type, as ComponentAccessor hands them out */
    public static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    private JiraHost() {
    }

    /**
     * Adds the Jira beans and fills the component registry: the common services here, the application manager and the
     * Service Desk services from standin.jira.gen.JiraGeneration of the API generation on the class path.
     */
    @SuppressWarnings("unchecked")
    public static void register(HostEnvironment env) {
        CrowdStore crowd = env.get(CrowdStore.class);
        JiraState state = new JiraState(env.version, env.seed, crowd);
        UserManager userManager = new UserManager() {
            @Override
            public ApplicationUser getUserByName(String userName) {
                return state.userByName(userName);
            }

            @Override
            public ApplicationUser getUserByKey(String userKey) {
                return state.userByKey(userKey);
            }

            @Override
            public ApplicationUser findUserInDirectory(String userName, Long directoryId) {
                try {
                    return state.toUser(crowd.findUserWithAttributesByName(directoryId, userName));
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public Collection<ApplicationUser> getAllUsers() {
                return state.allUsers();
            }
        };
        env.beans.put("jiraState", state);
        env.beans.put("jiraUserManager", userManager);
        env.beans.put("userPropertyManager", (UserPropertyManager) state::propertySet);
        env.beans.put("userPreferencesManager", (UserPreferencesManager) state::preferences);
        env.beans.put("userKeyService", (UserKeyService) state::keyForUsername);
        env.beans.put("applicationRoleManager", (ApplicationRoleManager) state::roles);
        // Unlike Jira's ComponentAccessor, which asks the running container, these components are
        // static, so registering a second Jira in one JVM replaces the first one's.
        COMPONENTS.clear();
        COMPONENTS.put(UserManager.class, userManager);
        COMPONENTS.put(IssueManager.class, (IssueManager) state.issues::get);
        COMPONENTS.put(ProjectManager.class, (ProjectManager) () -> new ArrayList<>(state.projects));
        try {
            ((Consumer<JiraState>) Class.forName("standin.jira.gen.JiraGeneration").getDeclaredConstructor().newInstance())
                    .accept(state);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Neither Jira generation's stand-ins (stubs/jira7, stubs/jira8) are on the class path", e);
        }
    }
}

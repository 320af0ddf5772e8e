/* Stand-in host: Bitbucket's user services (com.atlassian.bitbucket) over the crowd store. */
package standin.bitbucket;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionAdminService;
import com.atlassian.bitbucket.permission.PermissionHolder;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.crowd.model.user.UserWithAttributes;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.crowd.CrowdStore;
import standin.host.HostEnvironment;

public final class BitbucketHost {
    /** the group that marks users the old SAML plug-in created */
    public static final String SAML_GROUP = "createdBySAMLSingleSignOn";

    private BitbucketHost() {
    }

    public static void register(HostEnvironment env) {
        CrowdStore crowd = env.get(CrowdStore.class);
        Map<String, Date> lastLogins = new HashMap<>();
        env.seed.path("users").forEach(user -> {
            String name = user.path("name").asText();
            if (user.path("lastLogin").isNumber()) {
                lastLogins.putIfAbsent(name.toLowerCase(Locale.ROOT), new Date(user.path("lastLogin").asLong()));
            }
            if (user.path("legacySaml").asBoolean() && !crowd.isUserInGroup(name, SAML_GROUP)) {
                crowd.addUserToGroup(name, SAML_GROUP);
            }
        });
        Users users = new Users(crowd);
        users.idsOf(crowd.allUsers());
        EscalatedSecurityContext escalated = new EscalatedSecurityContext() {
            @Override
            public <T> T call(com.atlassian.bitbucket.util.UncheckedOperation<T> operation) {
                return operation.perform();
            }
        };
        env.beans.put("securityService", (SecurityService) (permission, reason) -> escalated);
        env.beans.put("userService", users);
        env.beans.put("userAdminService", new UserAdminService() {
            @Override
            public void removeUserFromGroup(String group, String username) {
                crowd.removeUserFromGroup(username, group);
            }

            @Override
            public DetailedUser getUserDetails(ApplicationUser user) {
                Date lastLogin = lastLogins.get(user.getName().toLowerCase(Locale.ROOT));
                return () -> lastLogin;
            }
        });
        env.beans.put("permissionAdminService", (PermissionAdminService) permission ->
                permission == Permission.LICENSED_USER ? env.accessGrants("bitbucket", PermissionHolder::new) : new ArrayList<>());
    }

    /** Users of the crowd store, each with an id given on first sight. */
    static final class Users implements UserService {
        private final CrowdStore crowd;
        private final Map<String, Integer> ids = new HashMap<>();
        private final Map<Integer, String> names = new HashMap<>();

        Users(CrowdStore crowd) {
            this.crowd = crowd;
        }

        synchronized void idsOf(List<UserWithAttributes> users) {
            users.forEach(user -> idOf(user.getName()));
        }

        private synchronized int idOf(String name) {
            return ids.computeIfAbsent(name.toLowerCase(Locale.ROOT), lower -> {
                int id = ids.size() + 1;
                names.put(id, lower);
                return id;
            });
        }

        @Override
        public ApplicationUser getUserById(int id, boolean inactive) {
            String name;
            synchronized (this) {
                name = names.get(id);
            }
            return name == null ? null : getUserByName(name, inactive);
        }

        @Override
        public ApplicationUser getUserByName(String username) {
            return getUserByName(username, false);
        }

        @Override
        public ApplicationUser getUserByName(String username, boolean inactive) {
            UserWithAttributes user = username == null ? null : crowd.findUser(username);
            if (user == null || !(inactive || user.isActive())) {
                return null;
            }
            int id = idOf(user.getName());
            String name = user.getName();
            return new ApplicationUser() {
                @Override
                public int getId() {
                    return id;
                }

                @Override
                public String getName() {
                    return name;
                }
            };
        }

        @Override
        public boolean isUserInGroup(String username, String group) {
            return crowd.isUserInGroup(username, group);
        }

        @Override
        public boolean existsGroup(String group) {
            return crowd.groupExists(group);
        }
    }
}

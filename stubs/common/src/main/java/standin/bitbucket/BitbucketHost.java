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
import java.util.List;
import java.util.Locale;

import standin.crowd.CrowdStore;
import standin.host.HostEnvironment;

public final class BitbucketHost {
    private BitbucketHost() {
    }

    public static void register(HostEnvironment env) {
        CrowdStore crowd = env.get(CrowdStore.class);
        env.seed.path("users").forEach(user -> {
            if (user.path("legacySaml").asBoolean()) {
                crowd.addUserToGroup(user.path("name").asText(), "createdBySAMLSingleSignOn");
            }
        });
        Users users = new Users(crowd);
        EscalatedSecurityContext escalated = new EscalatedSecurityContext() {
            @Override
            public <T> T call(com.atlassian.bitbucket.util.UncheckedOperation<T> operation) {
                return operation.perform();
            }
        };
        // The permission and reason are ignored, and the returned context runs each operation in
        // the caller's own context, whereas Bitbucket's SecurityService runs it with the named
        // permission granted.
        env.beans.put("securityService", (SecurityService) (permission, reason) -> escalated);
        env.beans.put("userService", users);
        env.beans.put("userAdminService", new UserAdminService() {
            @Override
            public void removeUserFromGroup(String group, String username) {
                crowd.removeUserFromGroup(username, group);
            }

            @Override
            public DetailedUser getUserDetails(ApplicationUser user) {
                Date lastLogin = env.lastLogin(user.getName());
                return () -> lastLogin;
            }
        });
        env.beans.put("permissionAdminService", (PermissionAdminService) permission ->
                permission == Permission.LICENSED_USER ? env.accessGrants("bitbucket", PermissionHolder::new) : new ArrayList<>());
    }

    /** Users of the crowd store, each with an id given on first sight (the seed's in name order): its place in names, from 1. */
    static final class Users implements UserService {
        private final CrowdStore crowd;
        private final List<String> names = new ArrayList<>();

        Users(CrowdStore crowd) {
            this.crowd = crowd;
            crowd.allUsers().forEach(user -> idOf(user.getName()));
        }

        private synchronized int idOf(String name) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (!names.contains(lower)) {
                names.add(lower);
            }
            return names.indexOf(lower) + 1;
        }

        @Override
        public ApplicationUser getUserById(int id, boolean inactive) {
            String name;
            synchronized (this) {
                name = id > 0 && id <= names.size() ? names.get(id - 1) : null;
            }
            return name == null ? null : getUserByName(name, inactive);
        }

        @Override
        public ApplicationUser getUserByName(String username) {
            return getUserByName(username, false);
        }

        @Override
        public ApplicationUser getUserByName(String username, boolean inactive) {
            UserWithAttributes user = crowd.findUser(username);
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
            return crowd.getGroup(group) != null;
        }
    }
}

/* Stand-in host: Bamboo's user manager (com.atlassian.bamboo) over the crowd store, and its global permissions. */
package standin.bamboo;

import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.security.PermissionHolder;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.user.User;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.crowd.CrowdStore;
import standin.host.HostEnvironment;

public final class BambooHost {
    private BambooHost() {
    }

    public static void register(HostEnvironment env) {
        CrowdStore crowd = env.get(CrowdStore.class);
        Map<String, PropertySet> propertySets = new ConcurrentHashMap<>();
        env.beans.put("bambooUserManager", new BambooUserManager() {
            @Override
            public User getUser(String username) {
                UserWithAttributes user = crowd.findUser(username);
                return user == null ? null : new BambooUser(user.getName());
            }

            @Override
            public PropertySet getPropertySet(User user) {
                if (!(user instanceof BambooUser)) {
                    return null;
                }
                return propertySets.computeIfAbsent(((BambooUser) user).name.toLowerCase(Locale.ROOT), env::propertySet);
            }
        });
        env.beans.put("bambooPermissionManager", (BambooPermissionManager) permission ->
                "ACCESS".equals(permission) ? env.accessGrants("bamboo", PermissionHolder::new) : new ArrayList<>());
    }

    private static final class BambooUser implements User {
        private final String name;

        BambooUser(String name) {
            this.name = name;
        }
    }
}

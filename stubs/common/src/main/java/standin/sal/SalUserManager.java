/* Stand-in host: SAL's user manager (com.atlassian.sal), user key = username, admins from the seed. */
package standin.sal;

import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import standin.crowd.CrowdStore;
import standin.host.LoginFilter;

public final class SalUserManager implements UserManager {
    private final CrowdStore crowd;
    private final Set<String> admins = new HashSet<>();
    private final Set<String> sysadmins = new HashSet<>();

    SalUserManager(CrowdStore crowd, JsonNode seed) {
        this.crowd = crowd;
        seed.path("sysadmins").forEach(name -> sysadmins.add(name.asText()));
        seed.path("admins").forEach(name -> admins.add(name.asText()));
        admins.addAll(sysadmins);
    }

    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        String username = LoginFilter.basicUser(request, crowd);
        HttpSession session = request.getSession(false);
        if (username == null && session != null && session.getAttribute(LoginFilter.SESSION_USER) != null) {
            username = session.getAttribute(LoginFilter.SESSION_USER).toString();
        }
        UserWithAttributes user = crowd.findUser(username);
        if (user == null) {
            return null;
        }
        UserKey key = new UserKey(user.getName());
        // The profile answers only its key, unlike SAL's UserProfile, which also gives the
        // username, full name, email and profile picture and page links.
        return () -> key;
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return userKey != null && isSystemAdmin(userKey.getStringValue());
    }

    @Override
    public boolean isSystemAdmin(String username) {
        return sysadmins.contains(username);
    }

    @Override
    public boolean isAdmin(String username) {
        return admins.contains(username);
    }
}

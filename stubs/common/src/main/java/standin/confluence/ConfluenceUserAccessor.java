/* Stand-in host: Confluence's user accessor (com.atlassian.confluence), keys kept in the H2 table user_mapping. */
package standin.confluence;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.sal.api.user.UserKey;
import com.opensymphony.module.propertyset.PropertySet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.crowd.CrowdStore;
import standin.host.HostEnvironment;

final class ConfluenceUserAccessor implements UserAccessor {
    private final HostEnvironment env;
    private final CrowdStore crowd;
    private final String url;
    private final Map<String, PropertySet> propertySets = new ConcurrentHashMap<>();

    ConfluenceUserAccessor(HostEnvironment env, String url) {
        this.env = env;
        this.crowd = env.get(CrowdStore.class);
        this.url = url;
        try (Connection c = connect()) {
            c.createStatement().execute("create table user_mapping (user_key varchar(255) primary key, "
                    + "username varchar(255), lower_username varchar(255) unique)");
        } catch (SQLException e) {
            throw new IllegalStateException("Creating user_mapping failed", e);
        }
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        UserWithAttributes crowdUser = crowd.findUser(name);
        return crowdUser == null ? null : new User(crowdUser.getName(), keyFor(crowdUser.getName()));
    }

    @Override
    public ConfluenceUser getExistingUserByKey(UserKey key) {
        String username = query("select username from user_mapping where user_key = ?", key.getStringValue());
        UserWithAttributes crowdUser = crowd.findUser(username);
        return crowdUser == null ? null : new User(crowdUser.getName(), key.getStringValue());
    }

    @Override
    public PropertySet getPropertySet(ConfluenceUser user) {
        return propertySets.computeIfAbsent(user.getKey().getStringValue(), key -> env.propertySet(user.getName()));
    }

    /** the user's key, a new one stored when the user has none yet */
    private synchronized String keyFor(String username) {
        String key = query("select user_key from user_mapping where lower_username = ?", lower(username));
        if (key != null) {
            return key;
        }
        key = UUID.randomUUID().toString().replace("-", "");
        try (Connection c = connect();
             PreparedStatement st = c.prepareStatement(
                     "insert into user_mapping (user_key, username, lower_username) values (?, ?, ?)")) {
            st.setString(1, key);
            st.setString(2, username);
            st.setString(3, lower(username));
            st.executeUpdate();
            return key;
        } catch (SQLException e) {
            throw new IllegalStateException("Storing the key of " + username + " failed", e);
        }
    }

    private String query(String sql, String parameter) {
        try (Connection c = connect(); PreparedStatement st = c.prepareStatement(sql)) {
            st.setString(1, parameter);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Reading user_mapping failed", e);
        }
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(url, "sa", "");
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static final class User implements ConfluenceUser {
        private final String name;
        private final UserKey key;

        User(String name, String key) {
            this.name = name;
            this.key = new UserKey(key);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UserKey getKey() {
            return key;
        }
    }
}

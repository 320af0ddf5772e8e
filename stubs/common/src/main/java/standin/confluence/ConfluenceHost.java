/* Stand-in host: Confluence's user services (com.atlassian.confluence) over the crowd store and an H2 user_mapping table. */
package standin.confluence;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserDetailsManager;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.cfg.Configuration;

import standin.host.HostEnvironment;

public final class ConfluenceHost {
    private static final AtomicInteger databases = new AtomicInteger();

    private ConfluenceHost() {
    }

    public static void register(HostEnvironment env) {
        String url = "jdbc:h2:mem:confluence" + databases.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
        env.beans.put("userAccessor", new ConfluenceUserAccessor(env, url));
        env.beans.put("userDetailsManager", new Details(env.seed.path("confluence").path("profileKeys")));
        Map<String, PersonalInformation> personalInformation = new ConcurrentHashMap<>();
        env.beans.put("personalInformationManager", (PersonalInformationManager) user ->
                personalInformation.computeIfAbsent(user.getKey().getStringValue(), key -> new PersonalInformation() { }));
        env.beans.put("contentPropertyManager", new ContentProperties());
        env.beans.put("loginManager", (LoginManager) username -> {
            Date date = env.lastLogin(username);
            return date == null ? null : (LoginInfo) () -> date;
        });
        env.beans.put("spacePermissionManager", (SpacePermissionManager) type ->
                "USECONFLUENCE".equals(type) ? env.accessGrants("confluence", SpacePermission::new) : new ArrayList<>());
        env.beans.put("sessionFactory", sessionFactory(url));
    }

    /** Hibernate 2 without mappings: the plug-in only takes plain JDBC connections from its sessions. */
    private static SessionFactory sessionFactory(String url) {
        try {
            return new Configuration()
                    .setProperty("hibernate.dialect", "net.sf.hibernate.dialect.HSQLDialect")
                    .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
                    .setProperty("hibernate.connection.url", url)
                    .setProperty("hibernate.connection.username", "sa")
                    .setProperty("hibernate.connection.password", "")
                    // no pool: the plug-in closes the connections it takes
                    .setProperty("hibernate.connection.pool_size", "0")
                    .buildSessionFactory();
        } catch (HibernateException e) {
            throw new IllegalStateException("Hibernate session factory failed", e);
        }
    }

    /** Profile fields: groups and keys from the seed, string values per user key. */
    static final class Details implements UserDetailsManager {
        private final Map<String, List<String>> profileKeys = new LinkedHashMap<>();
        private final Map<String, Map<String, String>> values = new ConcurrentHashMap<>();

        Details(JsonNode seed) {
            seed.fields().forEachRemaining(group -> {
                List<String> keys = new ArrayList<>();
                group.getValue().forEach(key -> keys.add(key.asText()));
                profileKeys.put(group.getKey(), keys);
            });
        }

        @Override
        public List<String> getProfileGroups() {
            return new ArrayList<>(profileKeys.keySet());
        }

        @Override
        public List<String> getProfileKeys(String group) {
            return profileKeys.getOrDefault(group, List.of());
        }

        @Override
        public String getStringProperty(ConfluenceUser user, String key) {
            return of(user).get(key);
        }

        @Override
        public void setStringProperty(ConfluenceUser user, String key, String value) {
            of(user).put(key, value);
        }

        @Override
        public void removeProperty(ConfluenceUser user, String key) {
            of(user).remove(key);
        }

        private Map<String, String> of(ConfluenceUser user) {
            return values.computeIfAbsent(user.getKey().getStringValue(), key -> new ConcurrentHashMap<>());
        }
    }

    /** Text properties per content (here: per user's personal information). */
    static final class ContentProperties implements ContentPropertyManager {
        private final Map<PersonalInformation, Map<String, String>> values = new ConcurrentHashMap<>();

        @Override
        public String getTextProperty(PersonalInformation content, String key) {
            return of(content).get(key);
        }

        @Override
        public void setTextProperty(PersonalInformation content, String key, String value) {
            of(content).put(key, value);
        }

        @Override
        public void removeProperty(PersonalInformation content, String key) {
            of(content).remove(key);
        }

        private Map<String, String> of(PersonalInformation content) {
            return values.computeIfAbsent(content, c -> new ConcurrentHashMap<>());
        }
    }
}

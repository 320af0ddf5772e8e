/* Stand-in host: what the launcher hands each product's in-memory services while it starts one product. */
package standin.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

public final class HostEnvironment {
    /** jira, confluence, bitbucket, bamboo or fisheye */
    public final String product;
    public final String version;
    public final JsonNode seed;
    /** bean name to host service: each becomes a singleton of the plug-in's context */
    public final Map<String, Object> beans = new LinkedHashMap<>();

    public HostEnvironment(String product, String version, JsonNode seed) {
        this.product = product;
        this.version = version;
        this.seed = seed;
    }

    /** the host service registered under the given type */
    public <T> T get(Class<T> type) {
        for (Object bean : beans.values()) {
            if (type.isInstance(bean)) {
                return type.cast(bean);
            }
        }
        throw new IllegalStateException("No host service of type " + type.getName());
    }

    /** the grants of the seed's applicationAccess for the application key, made by grant(group, user) */
    public <G> List<G> accessGrants(String applicationKey, BiFunction<String, String, G> grant) {
        JsonNode access = seed.path("applicationAccess").path(applicationKey);
        List<G> grants = new ArrayList<>();
        access.path("groups").forEach(group -> grants.add(grant.apply(group.asText(), null)));
        access.path("users").forEach(user -> grants.add(grant.apply(null, user.asText())));
        return grants;
    }

    /** the seed's first entry of the user (names in any case), missing if none */
    private JsonNode seedUser(String name) {
        for (JsonNode user : seed.path("users")) {
            if (user.path("name").asText().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                return user;
            }
        }
        return MissingNode.getInstance();
    }

    /** the product's own record of the user's last login (seed "lastLogin"), null if none */
    public Date lastLogin(String name) {
        JsonNode lastLogin = seedUser(name).path("lastLogin");
        return lastLogin.isNumber() ? new Date(lastLogin.asLong()) : null;
    }

    /** a new property set of the user, with the boolean createdFromSAMLSingleSignOn for a legacy SAML user of the seed */
    public PropertySet propertySet(String name) {
        // A new set on every call, so values stored for a user are not kept, unlike the host's
        // property set of the user.
        MemoryPropertySet properties = new MemoryPropertySet();
        properties.init(null, null);
        if (seedUser(name).path("legacySaml").asBoolean()) {
            properties.setBoolean("createdFromSAMLSingleSignOn", true);
        }
        return properties;
    }
}

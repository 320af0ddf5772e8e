/* Stand-in host: what the launcher hands each product's in-memory services while it starts one product. */
package standin.host;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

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
}

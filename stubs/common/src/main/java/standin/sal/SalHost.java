/* Stand-in host: the SAL services (com.atlassian.sal) and the template renderer every product offers. */
package standin.sal;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import standin.crowd.CrowdStore;
import standin.host.HostEnvironment;

public final class SalHost {
    private SalHost() {
    }

    public static void register(HostEnvironment env) {
        env.beans.put("salUserManager", new SalUserManager(env.get(CrowdStore.class), env.seed));
        env.beans.put("pluginSettingsFactory", new GlobalSettingsFactory(env.seed.path("pluginSettings")));
        env.beans.put("applicationProperties", new SalApplicationProperties(env.product, env.version));
        env.beans.put("transactionTemplate", new DirectTransactionTemplate());
        env.beans.put("templateRenderer", new VelocityTemplateRenderer());
    }

    /** One global settings map, seeded from "pluginSettings" (values stay strings). */
    static final class GlobalSettingsFactory implements PluginSettingsFactory {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        GlobalSettingsFactory(JsonNode seed) {
            seed.fields().forEachRemaining(e -> values.put(e.getKey(),
                    e.getValue().isTextual() ? e.getValue().asText() : e.getValue().toString()));
        }

        @Override
        public PluginSettings createGlobalSettings() {
            return new PluginSettings() {
                @Override
                public Object get(String key) {
                    return values.get(key);
                }

                // Any value is stored as given, whereas SAL's contract accepts only String, List,
                // Properties or Map values and throws IllegalArgumentException for other types.
                @Override
                public Object put(String key, Object value) {
                    return value == null ? values.remove(key) : values.put(key, value);
                }

                @Override
                public Object remove(String key) {
                    return values.remove(key);
                }
            };
        }
    }

    static final class SalApplicationProperties implements ApplicationProperties {
        private final String platformId;
        private final String displayName;
        private final String version;

        SalApplicationProperties(String product, String version) {
            switch (product) {
                case "jira": platformId = "jira"; displayName = "Jira"; break;
                case "confluence": platformId = "conf"; displayName = "Confluence"; break;
                case "bitbucket": platformId = "bitbucket"; displayName = "Bitbucket"; break;
                case "bamboo": platformId = "bamboo"; displayName = "Bamboo"; break;
                case "fisheye": platformId = "fisheye"; displayName = "Fisheye"; break;
                default: throw new IllegalArgumentException("Unknown product " + product);
            }
            this.version = version;
        }

        @Override
        public String getPlatformId() {
            return platformId;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getVersion() {
            return version;
        }
    }

    /** The in-memory stores need no transaction: the callback just runs. */
    static final class DirectTransactionTemplate implements TransactionTemplate {
        @Override
        public <T> T execute(TransactionCallback<T> callback) {
            return callback.doInTransaction();
        }
    }

    /** Velocity 1.7 reading the templates from the class path. */
    static final class VelocityTemplateRenderer implements TemplateRenderer {
        private final VelocityEngine engine;

        VelocityTemplateRenderer() {
            Properties p = new Properties();
            p.setProperty("resource.loader", "class");
            p.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
            p.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());
            p.setProperty("input.encoding", "UTF-8");
            p.setProperty("output.encoding", "UTF-8");
            engine = new VelocityEngine(p);
        }

        @Override
        public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
            engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(new HashMap<>(context)), writer);
            writer.flush();
        }
    }
}

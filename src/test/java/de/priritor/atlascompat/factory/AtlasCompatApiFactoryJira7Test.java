/*
 * Checks how AtlasCompatApiFactory picks API implementations on Jira 7 hosts, and how the Service
 * Desk API it picks behaves. Each case builds an environment with JiraTestHost.start from a Jira
 * version and a Service Desk version (or null). It then reads the factory from the plug-in context
 * through JiraTestHost.factory. Jira 7.2 with Service Desk 3.2 gets the 70 classes, Jira 7.13 with
 * 3.16 gets the 73 and 33 classes, and a missing Service Desk or one of another major version
 * yields no Service Desk API.
 */
package de.priritor.atlascompat.factory;

import static de.priritor.atlascompat.factory.JiraTestHost.factory;
import static de.priritor.atlascompat.factory.JiraTestHost.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.fugue.Either;
import com.atlassian.pocketknife.api.commons.error.AnError;
import com.atlassian.servicedesk.api.organization.OrganizationService;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraPlatformApi;
import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.api.exception.AtlasCompatMethodNotSupportedException;
import de.priritor.atlascompat.jira70.JiraPlatform70Api;
import de.priritor.atlascompat.jira70.JiraServiceDesk30Api;
import de.priritor.atlascompat.jira73.JiraPlatform73Api;
import de.priritor.atlascompat.jira73.JiraServiceDesk33Api;

import java.lang.reflect.Proxy;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import standin.host.HostEnvironment;
import standin.jira.JiraHost;

/** The compat library over the in-memory Jira 7 with Service Desk 3. */
class AtlasCompatApiFactoryJira7Test {

    @Test
    void selectsTheApisOfJira7AndServiceDesk3() throws Exception {
        AtlasCompatApiFactory jira72 = factory(start("jira", "7.2.0", "3.2.0"));
        JiraPlatformApi platform70 = jira72.getJiraPlatformApi().orElseThrow();
        assertInstanceOf(JiraPlatform70Api.class, platform70);
        assertTrue(platform70.isApplicationInstalled("jira-servicedesk"));
        assertFalse(platform70.isApplicationInstalled("jira-ops"));
        // On 7.2, carol's key is JIRAUSER10, taken from the seed's userKeys map; on 7.13, looking
        // up the name Bob gives the key bob.
        assertEquals(Optional.of("JIRAUSER10"), platform70.getUserKeyByName("carol"));
        assertInstanceOf(JiraServiceDesk30Api.class, jira72.getJiraServiceDeskApi().orElseThrow());

        // The milestone suffix in 7.13.0-m0001 still reads as minor 13, which is enough for the 73
        // platform API.
        AtlasCompatApiFactory jira713 = factory(start("jira", "7.13.0-m0001", "3.16.1"));
        JiraPlatformApi platform = jira713.getJiraPlatformApi().orElseThrow();
        assertInstanceOf(JiraPlatform73Api.class, platform);
        assertTrue(platform.isApplicationInstalled("jira-software"));
        assertFalse(platform.isApplicationInstalled("jira-ops"));
        assertEquals(Optional.of("3.16.1"), platform.getApplicationVersion("jira-servicedesk"));
        assertEquals(Optional.of("bob"), platform.getUserKeyByName("Bob"));
        assertInstanceOf(JiraServiceDesk33Api.class, jira713.getJiraServiceDeskApi().orElseThrow());

        // Service Desk 5 on Jira 7 matches no Service Desk API, the same outcome as having none
        // installed.
        assertTrue(factory(start("jira", "7.13.0", null)).getJiraServiceDeskApi().isEmpty(), "no Service Desk");
        assertTrue(factory(start("jira", "7.13.0", "5.0.0")).getJiraServiceDeskApi().isEmpty(), "other major");
    }

    @Test
    void serviceDesk30HasNoOrganizations() throws Exception {
        JiraServiceDeskApi api = factory(start("jira", "7.2.0", "3.2.0")).getJiraServiceDeskApi().orElseThrow();
        // Service Desk 3.0 still answers customer and comment questions: bob is a customer of
        // issue 1 of project SD, admin is not, and comment 11 is public. An unknown comment id
        // gives false rather than an exception.
        assertTrue(api.isCustomer("bob", 1L));
        assertFalse(api.isCustomer("admin", 1L));
        assertTrue(api.isPublicComment("bob", 11L));
        assertFalse(api.isPublicComment("bob", 99L), "unknown comment");
        // isOrganizationApiSupported reports false, and both organization calls throw
        // AtlasCompatMethodNotSupportedException, so callers can check support before calling.
        assertFalse(api.isOrganizationApiSupported());
        assertThrows(AtlasCompatMethodNotSupportedException.class, () -> api.assignUserToOrganization("bob", "admin", "Acme", true));
        assertThrows(AtlasCompatMethodNotSupportedException.class, () -> api.createOrganization("Beta", "admin"));
    }

    @Test
    void serviceDesk33() throws Exception {
        HostEnvironment env = start("jira", "7.13.0", "3.5.0");
        AtlasCompatApiFactory factory = factory(env);
        JiraTestHost.checkServiceDesk(env, factory.getJiraServiceDeskApi().orElseThrow());

        // a service desk that refuses the new organization fails its creation
        OrganizationService service = (OrganizationService) JiraHost.COMPONENTS.get(OrganizationService.class);
        // The proxy answers addOrganizationToServiceDesk with a Left error and forwards every
        // other method to the service registered before it. As a result only linking a new
        // organization to service desks fails.
        JiraHost.COMPONENTS.put(OrganizationService.class, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OrganizationService.class}, (proxy, method, args) -> method.getName().equals("addOrganizationToServiceDesk")
                        ? Either.left((AnError) () -> "No permission") : method.invoke(service, args)));
        // A fresh API is taken from the factory after the proxy was put into JiraHost.COMPONENTS;
        // creating an organization through it then throws AtlasCompatApiException.
        JiraServiceDeskApi refusing = factory.getJiraServiceDeskApi().orElseThrow();
        assertThrows(AtlasCompatApiException.class, () -> refusing.createOrganization("Refused", "admin"));
    }
}

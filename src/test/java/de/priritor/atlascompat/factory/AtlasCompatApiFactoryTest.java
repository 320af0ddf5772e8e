/*
 * Checks the compat factory on Jira 8 and on the other products: how versions are parsed, which
 * platform and Service Desk APIs are chosen, how missing components hide an API, which user Jira
 * code runs as, and which platform flag is set. Environments and factories come from JiraTestHost,
 * so the seeded users, projects and organizations match the Jira 7 tests.
 */
package de.priritor.atlascompat.factory;

import static de.priritor.atlascompat.factory.JiraTestHost.factory;
import static de.priritor.atlascompat.factory.JiraTestHost.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.user.util.UserManager;
import com.atlassian.servicedesk.api.organization.OrganizationService;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraPlatformApi;
import de.priritor.atlascompat.factory.util.Version;
import de.priritor.atlascompat.jira8.JiraPlatform8Api;
import de.priritor.atlascompat.jira8.JiraServiceDesk4Api;
import de.priritor.atlasuser.impl.user.jira.JiraUtil;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.host.Host;
import standin.host.HostEnvironment;
import standin.jira.JiraHost;

/** The compat library over the in-memory Jira 8 (the Jira 7 generation: AtlasCompatApiFactoryJira7Test). */
class AtlasCompatApiFactoryTest {

    @Test
    void versionsAsTheFactoryReadsThem() {
        // A milestone suffix does not disturb major and minor, and toString returns the text as
        // given. A lone major such as 9 gets minor 0, and non-numeric text such as "latest" is
        // refused with IllegalArgumentException.
        Version milestone = Version.of("7.13.0-m0001");
        assertEquals(7, milestone.getMajorVersion());
        assertEquals(13, milestone.getMinorVersion());
        assertEquals("7.13.0-m0001", milestone.toString());
        assertTrue(Version.of("7.2.1").getMinorVersion() < 3);
        assertEquals(8, Version.of("8.5.3").getMajorVersion());
        assertEquals(0, Version.of("9").getMinorVersion());
        assertThrows(IllegalArgumentException.class, () -> Version.of("latest"));
    }

    @Test
    void selectsTheApisOfJira8AndServiceDesk4() throws Exception {
        AtlasCompatApiFactory factory = factory(start("jira", "8.5.3", "4.5.3"));
        assertTrue(factory.isJiraPlatform());
        JiraPlatformApi platform = factory.getJiraPlatformApi().orElseThrow();
        assertInstanceOf(JiraPlatform8Api.class, platform);
        assertTrue(platform.isApplicationInstalled("jira-software"));
        assertFalse(platform.isApplicationInstalled("jira-ops"));
        assertEquals(Optional.of("4.5.3"), platform.getApplicationVersion("jira-servicedesk"));
        assertEquals(Optional.of("JIRAUSER10"), platform.getUserKeyByName("carol"));
        // An unknown user name yields an empty Optional, not an exception.
        assertEquals(Optional.empty(), platform.getUserKeyByName("nobody"));
        assertInstanceOf(JiraServiceDesk4Api.class, factory.getJiraServiceDeskApi().orElseThrow());

        assertTrue(factory(start("jira", "8.20.0", null)).getJiraServiceDeskApi().isEmpty(), "no Service Desk");
        // Service Desk 3 is refused on Jira 8, and Jira 9 gets no platform API at all.
        assertTrue(factory(start("jira", "8.0.0", "3.16.0")).getJiraServiceDeskApi().isEmpty(), "Service Desk 3 on Jira 8");
        assertTrue(factory(start("jira", "9.4.0", "5.4.0")).getJiraPlatformApi().isEmpty(), "other major");
        // Confluence sets its own platform flag and offers neither Jira API.
        AtlasCompatApiFactory confluence = factory(start("confluence", "7.19.0", null));
        assertTrue(confluence.isConfluencePlatform());
        assertTrue(confluence.getJiraPlatformApi().isEmpty());
        assertTrue(confluence.getJiraServiceDeskApi().isEmpty());

        factory = factory(start("jira", "8.5.3", "4.5.3"));
        // The factory was obtained before the OrganizationService component was removed, yet the
        // Service Desk API is gone afterwards, so availability is checked on each call. Removing
        // UserManager as well then also hides the platform API.
        JiraHost.COMPONENTS.remove(OrganizationService.class);
        assertTrue(factory.getJiraPlatformApi().isPresent());
        assertTrue(factory.getJiraServiceDeskApi().isEmpty(), "a Service Desk component missing");
        JiraHost.COMPONENTS.remove(UserManager.class);
        assertTrue(factory.getJiraPlatformApi().isEmpty(), "a platform component missing");
    }

    @Test
    void serviceDesk4() throws Exception {
        HostEnvironment env = start("jira", "8.5.3", "4.5.3");
        // Runs the same Service Desk checks as on Jira 7, here against Service Desk 4.5.3.
        JiraTestHost.checkServiceDesk(env, factory(env).getJiraServiceDeskApi().orElseThrow());
    }

    @Test
    void jiraActsAsTheFirstActiveAdmin() throws Exception {
        // JiraUtil comes from the same plug-in context. The seed makes admin the system admin and
        // dave another admin who is inactive; both with true and with false the chosen user is
        // admin.
        JiraUtil jiraUtil = Host.createContext(start("jira", "8.5.3", null)).getBean(JiraUtil.class);
        assertEquals("admin", jiraUtil.findExecutionUser(true).getKey());
        assertEquals("admin", jiraUtil.findExecutionUser(false).getKey(), "dave is an admin, but inactive");
    }

    @ParameterizedTest
    @CsvSource({"jira,8.5.3,jira,Jira,0", "confluence,7.19.0,conf,Confluence,1", "bitbucket,7.6.0,bitbucket,Bitbucket,2",
            "bamboo,8.0.0,bamboo,Bamboo,3", "fisheye,4.8.0,fisheye,Fisheye,4"})
    void tellsThePlatform(String product, String version, String id, String displayName, int which) throws Exception {
        // Each row gives the product, the version, the expected application id, the display name
        // and the index of the one platform flag that must be true.
        AtlasCompatApiFactory factory = factory(start(product, version, null));
        assertEquals(id + " " + displayName + " " + version, factory.getPlatformApplicationId() + " "
                + factory.getPlatformApplicationDisplayName() + " " + factory.getPlatformApplicationVersion());
        // The five flags follow the order of the which column, so indexOf(true) gives the first
        // set flag and the count check rules out a second one, e.g. confluence gives [false, true,
        // false, false, false] and index 1.
        List<Boolean> platforms = List.of(factory.isJiraPlatform(), factory.isConfluencePlatform(), factory.isBitbucketPlatform(),
                factory.isBambooPlatform(), factory.isFecruPlatform());
        assertEquals(which, platforms.indexOf(true));
        assertEquals(1, platforms.stream().filter(Boolean::booleanValue).count());
    }
}

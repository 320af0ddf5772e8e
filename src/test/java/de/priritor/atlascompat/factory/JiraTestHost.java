/*
 * Builds the host environments and factories for both compat test classes and holds the Service
 * Desk checks they share. start parses a fixed seed, adds the Service Desk version when one is
 * given, and passes the seed with product and version to HostEnvironment. factory reads
 * AtlasCompatApiFactory from the plug-in context over that environment. checkServiceDesk then
 * drives a JiraServiceDeskApi and inspects the environment's JiraState directly to see its
 * effects. The seed is parsed anew on every start, so each environment gets its own tree.
 */
package de.priritor.atlascompat.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;

import java.util.Set;

import standin.host.Host;
import standin.host.HostEnvironment;
import standin.jira.JiraState;

/** The in-memory host for the compat tests of both Jira generations. */
final class JiraTestHost {

    /**
     * The seed uses single quotes so it can sit in a Java string; start turns every single quote
     * into a double quote, so no value may contain an apostrophe. SD holds issue 1 with public
     * comment 11 and private comment 12. OLD is archived, and Acme has carol as a member and is
     * linked only to SD2, which holds issue 2.
     */
    private static final String SEED = "{'users': [{'name': 'admin', 'password': 'a'}, {'name': 'Bob', 'password': 'b'},"
            + " {'name': 'carol', 'password': 'c', 'legacySaml': true}, {'name': 'dave', 'active': false}],"
            + " 'sysadmins': ['admin'], 'admins': ['dave'], 'applicationAccess': {'jira-software': {'groups': ['jira-users']}},"
            + " 'jira': {'userKeys': {'carol': 'JIRAUSER10'}, 'userProperties': {'Bob': {'jira.meta.phone': '123'}},"
            + "  'projects': [{'key': 'SD', 'type': 'service_desk', 'customers': ['Bob']}, {'key': 'OLD', 'type': 'service_desk', 'archived': true},"
            + "   {'key': 'SD2', 'type': 'service_desk'}, {'key': 'DEV', 'type': 'software'}],"
            + "  'issues': [{'id': 1, 'project': 'SD'}, {'id': 2, 'project': 'SD2'}],"
            + "  'comments': [{'id': 11, 'issue': 1, 'public': true}, {'id': 12, 'issue': 1, 'public': false}],"
            + "  'organizations': [{'name': 'Acme', 'users': ['carol'], 'serviceDesks': ['SD2']}]}}";

    private JiraTestHost() {
    }

    /** the product's host, Jira's with Service Desk of the given version (null: none) */
    static HostEnvironment start(String product, String version, String serviceDesk) throws Exception {
        ObjectNode seed = (ObjectNode) new ObjectMapper().readTree(SEED.replace('\'', '"'));
        // Without a Service Desk version the jira section gets no serviceDesk entry, which is how
        // a host without Service Desk is built.
        if (serviceDesk != null) {
            ((ObjectNode) seed.get("jira")).put("serviceDesk", serviceDesk);
        }
        return new HostEnvironment(product, version, seed);
    }

    /** the factory as the plug-in's context for the host holds it */
    static AtlasCompatApiFactory factory(HostEnvironment env) {
        return Host.createContext(env).getBean(AtlasCompatApiFactory.class);
    }

    /** customers, comments and organizations through a Service Desk API of version 3.3 or later */
    static void checkServiceDesk(HostEnvironment env, JiraServiceDeskApi api) throws Exception {
        // Checks below read this state after API calls and see the organizations and members the
        // API wrote.
        JiraState state = env.get(JiraState.class);
        assertTrue(api.isCustomer("bob", 1L));
        assertFalse(api.isCustomer("admin", 1L));
        // JIRAUSER10 is carol's key. She is not listed as a customer of SD2, but she belongs to
        // Acme, which is linked to SD2, so she counts as a customer of issue 2.
        assertTrue(api.isCustomer("JIRAUSER10", 2L), "customer through organization Acme");
        assertFalse(api.isCustomer("nobody", 1L));
        assertTrue(api.isPublicComment("bob", 11L));
        assertFalse(api.isPublicComment("bob", 12L));
        assertTrue(api.isOrganizationApiSupported());

        // The new organization is linked to service desk ids 1 and 3, every service desk except
        // the archived one, and creating the same name a second time throws.
        int id = api.createOrganization("Beta", "admin");
        assertEquals(Set.of(1, 3), state.organization(id).serviceDeskIds, "every service desk but the archived one");
        assertThrows(AtlasCompatApiException.class, () -> api.createOrganization("Beta", "admin"));

        // Acme is organization 1 in the state, so after the assignment bob is among its user keys.
        assertTrue(api.assignUserToOrganization("bob", "admin", "Acme", false));
        assertTrue(state.organization(1).userKeys.contains("bob"));
        // 25 organizations are added straight to the state so that Org24 lies beyond the first
        // page of results; the assignment only succeeds if the lookup reads the following page.
        for (int i = 0; i < 25; i++) {
            state.createOrganization(new com.atlassian.servicedesk.api.organization.CreateOrganizationParameters.Builder().name("Org" + i).build());
        }
        assertTrue(api.assignUserToOrganization("bob", "admin", "Org24", false), "found on the second page");
        // With createIfUnknown true the missing Gamma is created; it is the last organization in
        // the state and holds bob.
        assertTrue(api.assignUserToOrganization("bob", "admin", "Gamma", true));
        assertTrue(state.organizations.get(state.organizations.size() - 1).userKeys.contains("bob"));
        // With createIfUnknown false, each of these throws AtlasCompatApiException with the
        // message shown: an unknown organization, an unknown user key, or an unknown admin key.
        assertEquals("Could not find organization Delta, createIfUnknown = false",
                assertThrows(AtlasCompatApiException.class, () -> api.assignUserToOrganization("bob", "admin", "Delta", false)).getMessage());
        assertEquals("Could not find applicationUser with key nobody",
                assertThrows(AtlasCompatApiException.class, () -> api.assignUserToOrganization("nobody", "admin", "Acme", false)).getMessage());
        assertEquals("Could not find adminUser with key nobody",
                assertThrows(AtlasCompatApiException.class, () -> api.assignUserToOrganization("bob", "nobody", "Acme", false)).getMessage());
    }
}

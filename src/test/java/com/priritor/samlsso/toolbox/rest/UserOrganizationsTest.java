package com.priritor.samlsso.toolbox.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.samlsso.toolbox.ToolboxHost;

import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.jira.JiraState;

/** Service Desk organizations from the user page in Jira 8 (Jira 7: UserOrganizationsJira7Test). */
class UserOrganizationsTest {
    /**
     * the message list, as JSON, of an update whose organization could not be assigned; the Jira 7
     * tests compare against it too
     */
    static final String NOT_ASSIGNED = "[\"No admin user found with permission for organization assignment.\"]";

    /** updates bob's attributes on the user page: success, operation, messages and department of the result */
    static String update(ToolboxHost toolbox, String attributes) throws Exception {
        JsonNode result = new ObjectMapper().readTree(toolbox.call("admin", "PUT", ToolboxHost.REST + "/user/bob", attributes).body());
        // messages and department print as JSON arrays, so an unchanged department reads ["Sales"]
        return result.get("success") + " " + result.get("operation").asText() + " " + result.get("messages") + " "
                + result.get("resultingUser").get("attributes").get("department");
    }

    /** the keys of the organization's users in the stand-in Jira, null if there is no such organization */
    static Set<String> members(ToolboxHost toolbox, String organization) {
        // membership is read from the host state, not through REST, so it does not depend on what
        // the user page reports
        return toolbox.host.env.get(JiraState.class).organizations.stream().filter(o -> o.name.equals(organization))
                .findFirst().map(o -> o.userKeys).orElse(null);
    }

    /** bob joins Acme, then the new Beta; the unknown Gamma fails with a message while the rest is updated */
    static void assignsOrganizations(String version) throws Exception {
        try (ToolboxHost toolbox = new ToolboxHost("jira", version)) {
            assertEquals("true NOT_MODIFIED [] [\"Sales\"]", update(toolbox, "{\"JIRA.ATTR_ORGANIZATIONS\": \"Acme\"}"));
            assertEquals(Set.of("erin", "bob"), members(toolbox, "Acme"));
            update(toolbox, "{\"JIRA.ATTR_ORGANIZATIONS\": \"Beta\", \"JIRA.ATTR_ORGANIZATIONS_CREATE\": \"true\"}");
            assertEquals(Set.of("bob"), members(toolbox, "Beta"));
            // Gamma is neither known nor to be created; the department still changes, so the
            // result is UPDATED with success true next to the message
            assertEquals("true UPDATED " + NOT_ASSIGNED + " [\"Marketing\"]",
                    update(toolbox, "{\"JIRA.ATTR_ORGANIZATIONS\": \"Gamma\", \"department\": \"Marketing\"}"));
            assertNull(members(toolbox, "Gamma"));
        }
    }

    @Test
    void serviceDesk4() throws Exception {
        assignsOrganizations("8.5.0");
    }

    @Test
    void withoutServiceDesk() throws Exception {
        try (ToolboxHost toolbox = new ToolboxHost("jira", "8.13.0")) {
            // here the organization failure is only a message and the department is still updated
            assertEquals("true UPDATED [\"Assigning organization failed because serviceDeskManagerService is null.\"] [\"Marketing\"]",
                    update(toolbox, "{\"JIRA.ATTR_ORGANIZATIONS\": \"Acme\", \"department\": \"Marketing\"}"));
            assertEquals(Set.of("erin"), members(toolbox, "Acme"));
        }
    }
}

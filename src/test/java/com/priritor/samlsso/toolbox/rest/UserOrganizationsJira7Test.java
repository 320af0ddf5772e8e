/*
 * Checks Service Desk organization assignment through the toolbox user endpoint on Jira 7 hosts.
 * Jira 7.13.0 runs the same scenario as the Jira 8 test in UserOrganizationsTest. On Jira 7.2.0,
 * even with the create flag set, the update leaves bob NOT_MODIFIED, returns the not-assigned
 * message and leaves Acme with erin alone.
 */
package com.priritor.samlsso.toolbox.rest;

import static com.priritor.samlsso.toolbox.rest.UserOrganizationsTest.NOT_ASSIGNED;
import static com.priritor.samlsso.toolbox.rest.UserOrganizationsTest.members;
import static com.priritor.samlsso.toolbox.rest.UserOrganizationsTest.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.priritor.samlsso.toolbox.ToolboxHost;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** Service Desk organizations from the user page in Jira 7. */
class UserOrganizationsJira7Test {

    @Test
    void serviceDesk33() throws Exception {
        UserOrganizationsTest.assignsOrganizations("7.13.0");
    }

    @Test
    void serviceDesk30HasNoOrganizations() throws Exception {
        try (ToolboxHost toolbox = new ToolboxHost("jira", "7.2.0")) {
            assertEquals("true NOT_MODIFIED " + NOT_ASSIGNED + " [\"Sales\"]",
                    update(toolbox, "{\"JIRA.ATTR_ORGANIZATIONS\": \"Acme\", \"JIRA.ATTR_ORGANIZATIONS_CREATE\": \"true\"}"));
            assertEquals(Set.of("erin"), members(toolbox, "Acme"));
        }
    }
}

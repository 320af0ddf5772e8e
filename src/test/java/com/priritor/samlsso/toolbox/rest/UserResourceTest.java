/*
 * Exercises the toolbox user REST resource against Jira, Confluence, Bitbucket and Bamboo hosts,
 * plus Fisheye. Most calls are made as admin; a few calls as anonymous or bob check access
 * control. The helpers build on toolbox.call: json parses a response body, states condenses the
 * user list into sorted "saml/admin" flags, and runToCompletion drives a bulk operation through
 * its start, poll and clear cycle. Each test opens its own ToolboxHost in try-with-resources,
 * which closes it at the end.
 */
package com.priritor.samlsso.toolbox.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.samlsso.toolbox.ToolboxHost;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class UserResourceTest {
    /**
     * Base path of the resource: per-user actions add "/name/action", and bulk operations add
     * "/operation" for start, status and clear.
     */
    private static final String USER = ToolboxHost.REST + "/user";
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Always calls as admin and parses the body as JSON, so it only suits responses with a JSON
     * body; checks on the status code alone go through toolbox.admin instead.
     */
    private static JsonNode json(ToolboxHost toolbox, String method, String path, String body) throws Exception {
        return objectMapper.readTree(toolbox.call("admin", method, path, body).body());
    }

    /** user name to "saml/admin" flags as the user page lists them */
    private static Map<String, String> states(ToolboxHost toolbox) throws Exception {
        // A TreeMap keeps the entries sorted by user name, so the toString form is fixed, e.g.
        // {admin=false/true, bob=false/false, ...}, and can be compared as a string.
        Map<String, String> states = new TreeMap<>();
        json(toolbox, "GET", USER, null).forEach(user -> states.put(user.get("username").asText(),
                user.get("samlcreated").asBoolean() + "/" + user.get("admin").asBoolean()));
        return states;
    }

    /** starts a bulk operation, waits until it is done, returns the users processed and clears the status */
    private static int runToCompletion(ToolboxHost toolbox, String operation) throws Exception {
        // A 202 answer means the operation was accepted to run in the background; its progress is
        // then read with GET on the same path.
        assertEquals(202, toolbox.admin("POST", USER + "/" + operation).statusCode());
        JsonNode status = json(toolbox, "GET", USER + "/" + operation, null);
        // Polls at most 100 times, 50 ms apart, so roughly five seconds, while the status stays
        // PROCESSING; if it is still running after that, the DONE assertion below fails.
        for (int i = 0; i < 100 && status.get("statusCode").asText().equals("PROCESSING"); i++) {
            Thread.sleep(50);
            status = json(toolbox, "GET", USER + "/" + operation, null);
        }
        assertEquals("DONE", status.get("statusCode").asText());
        // DELETE clears the finished status, and the following GET answers 204 because no status
        // is left to report.
        assertEquals(204, toolbox.admin("DELETE", USER + "/" + operation).statusCode());
        assertEquals(204, toolbox.admin("GET", USER + "/" + operation).statusCode());
        // The count comes from the last status read before clearing, since no body remains after
        // DELETE.
        return status.get("usersProcessed").asInt();
    }

    @ParameterizedTest
    @CsvSource({"jira,8.5.0", "confluence,7.4.0", "bitbucket,6.10.0", "bamboo,6.10.0"})
    void listsUsersAndConvertsAllToAndFromSamlUsers(String product, String version) throws Exception {
        try (ToolboxHost toolbox = new ToolboxHost(product, version)) {
            assertEquals(200, toolbox.admin("GET", "/plugins/servlet/samlsso/toolbox/user").statusCode());
            // At the start, carol and erin are SAML-created, and only admin carries the admin
            // flag.
            assertEquals("{admin=false/true, bob=false/false, carol=true/false, dave=false/false, erin=true/false}", states(toolbox).toString());

            // The run reports 4 processed users out of 5, and admin keeps false/true, so the admin
            // account is left out while every other user becomes a SAML user.
            assertEquals(4, runToCompletion(toolbox, "convertAllToSamlUser"));
            assertEquals("{admin=false/true, bob=true/false, carol=true/false, dave=true/false, erin=true/false}", states(toolbox).toString());

            // The reverse run also reports 4 and clears the SAML flag of each non-admin, including
            // carol and erin, who were SAML users from the start.
            assertEquals(4, runToCompletion(toolbox, "convertAllToNonSamlUser"));
            assertEquals("{admin=false/true, bob=false/false, carol=false/false, dave=false/false, erin=false/false}", states(toolbox).toString());
        }
    }

    @ParameterizedTest
    @CsvSource({"jira,8.5.0", "confluence,7.4.0", "bitbucket,6.10.0", "bamboo,6.10.0"})
    void clearsPasswordsButNotThoseOfAdmins(String product, String version) throws Exception {
        try (ToolboxHost toolbox = new ToolboxHost(product, version)) {
            // Single clears answer true or false in the body: true for ordinary users, false for
            // the admin account, whose password stays.
            assertEquals("true", toolbox.admin("POST", USER + "/carol/clearPassword").body());
            assertEquals("false", toolbox.admin("POST", USER + "/admin/clearPassword").body());
            assertEquals("true", toolbox.admin("POST", USER + "/dave/clearPassword").body());
            // A 403 here shows that bob's password still authenticates and that he is refused only
            // as a non-admin. After the bulk clear, the same call answers 401.
            assertEquals(403, toolbox.call("bob", "GET", USER, null).statusCode());

            // The bulk clear reports 4 users, leaving admin's password, so admin still gets 200
            // while bob and carol are no longer authenticated.
            assertEquals(4, runToCompletion(toolbox, "clearPasswordForAllUsers"));
            assertEquals(401, toolbox.call("bob", "GET", USER, null).statusCode());
            assertEquals(401, toolbox.call("carol", "GET", USER, null).statusCode());
            assertEquals(200, toolbox.admin("GET", USER).statusCode());
        }
    }

    @ParameterizedTest
    @CsvSource({"jira,8.5.0", "confluence,7.4.0", "bitbucket,6.10.0", "bamboo,6.10.0"})
    void convertsOneUser(String product, String version) throws Exception {
        try (ToolboxHost toolbox = new ToolboxHost(product, version)) {
            // Per-user conversion answers true and changes only the SAML flag of the named user.
            assertEquals("true", toolbox.admin("POST", USER + "/bob/convertToSamlUser").body());
            assertEquals("true", toolbox.admin("POST", USER + "/carol/convertToNonSamlUser").body());
            assertEquals("{admin=false/true, bob=true/false, carol=false/false, dave=false/false, erin=true/false}", states(toolbox).toString());
            assertEquals("true", toolbox.admin("POST", USER + "/bob/convertToNonSamlUser").body());
            assertEquals("false/false", states(toolbox).get("bob"));
        }
    }

    @ParameterizedTest
    @CsvSource({"jira,8.5.0", "confluence,7.4.0", "bitbucket,6.10.0", "bamboo,6.10.0"})
    void showsUpdatesAndDeletesOneUser(String product, String version) throws Exception {
        try (ToolboxHost toolbox = new ToolboxHost(product, version)) {
            // Without a directoryId the lookup returns bob of directory 1; a second bob lives in
            // directory 2.
            JsonNode bob = json(toolbox, "GET", USER + "/bob", null);
            assertEquals("[\"Sales\"]", bob.get("attributes").get("department").toString());
            assertEquals(1, bob.get("reference").get("directoryId").asInt());

            // The PUT body maps each attribute name to one value. The whole result is passed as
            // the assertion message, so a failure shows the returned messages.
            JsonNode result = json(toolbox, "PUT", USER + "/bob",
                    "{\"department\": \"Marketing\", \"ATTR_EMAIL\": \"bob@new.example\", \"ATTR_GROUPS\": \"partners\"}");
            assertTrue(result.get("success").asBoolean(), result.toString());
            assertEquals("UPDATED", result.get("operation").asText());
            // Reading with directoryId=1 pins the check to the updated copy; attribute values come
            // back as JSON arrays.
            JsonNode attributes = json(toolbox, "GET", USER + "/bob?directoryId=1", null).get("attributes");
            assertEquals("[\"Marketing\"] [\"bob@new.example\"] [\"partners\"]",
                    attributes.get("department") + " " + attributes.get("ATTR_EMAIL") + " " + attributes.get("ATTR_GROUPS"));

            // A delete without a directory id removes the directory 1 copy. Afterwards the plain
            // lookup falls through to bob of directory 2, and deleting that copy too makes the
            // lookup answer 404.
            assertEquals("DELETED", json(toolbox, "DELETE", USER + "/bob", null).get("operation").asText());
            assertEquals(404, toolbox.admin("GET", USER + "/bob?directoryId=1").statusCode());
            assertEquals(2, json(toolbox, "GET", USER + "/bob", null).get("reference").get("directoryId").asInt());
            assertEquals("DELETED", json(toolbox, "DELETE", USER + "/bob?directoryId=2", null).get("operation").asText());
            assertEquals(404, toolbox.admin("GET", USER + "/bob").statusCode());
            // Deleting an unknown user returns a result body whose errorType is NOT_FOUND.
            assertEquals("NOT_FOUND", json(toolbox, "DELETE", USER + "/nobody", null).get("errorType").asText());
        }
    }

    @Test
    void onlySystemAdminsReachTheUsers() throws Exception {
        try (ToolboxHost toolbox = new ToolboxHost("jira", "8.5.0")) {
            // Both anonymous callers and the non-admin bob get 403 on GET, POST, DELETE and PUT,
            // including a PUT on bob's own record.
            assertEquals(403, toolbox.call(null, "GET", USER, null).statusCode());
            assertEquals(403, toolbox.call("bob", "GET", USER, null).statusCode());
            assertEquals(403, toolbox.call("bob", "POST", USER + "/convertAllToSamlUser", null).statusCode());
            assertEquals(403, toolbox.call("bob", "DELETE", USER + "/carol", null).statusCode());
            assertEquals(403, toolbox.call("bob", "PUT", USER + "/bob", "{\"ATTR_EMAIL\": \"x@example.com\"}").statusCode());
        }
    }

    @Test
    void fisheyeAnswersAsTheNoOpHandler() throws Exception {
        // On Fisheye each endpoint answers with an empty or negative value: an empty list, false
        // for actions, 404 for a lookup and a JSON null for an update. A bulk start is accepted
        // with 202, but no status can be read afterwards.
        try (ToolboxHost toolbox = new ToolboxHost("fisheye", "4.8.0")) {
            assertEquals("[ ]", toolbox.admin("GET", USER).body());
            assertEquals("false", toolbox.admin("POST", USER + "/bob/convertToSamlUser").body());
            assertEquals("false", toolbox.admin("POST", USER + "/bob/clearPassword").body());
            assertEquals(404, toolbox.admin("GET", USER + "/bob").statusCode());
            assertEquals("null", toolbox.call("admin", "PUT", USER + "/bob", "{}").body());
            assertEquals(202, toolbox.admin("POST", USER + "/convertAllToSamlUser").statusCode());
            assertEquals(204, toolbox.admin("GET", USER + "/convertAllToSamlUser").statusCode());
        }
    }
}

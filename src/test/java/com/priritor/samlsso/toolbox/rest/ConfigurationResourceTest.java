/*
 * Starts the SAML SSO toolbox plug-in in a host product for each test and checks its configuration
 * pages and REST resource over HTTP: listing stored configurations, downloading one with the right
 * content type, deleting entries, and refusing anonymous and non-admin callers. Each test opens a
 * fresh ToolboxHost in try-with-resources, so every test starts from the same seed data and a
 * deletion in one test does not reach another.
 */
package com.priritor.samlsso.toolbox.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.samlsso.toolbox.ToolboxHost;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ConfigurationResourceTest {
    /**
     * Key prefix shared by every configuration entry requested here.
     */
    private static final String PREFIX = "com.priritor.atlasplugins.samlsso:";
    /**
     * Comma-joined list of the legacy setting names, used as a single key: deleting it removes
     * them together, while deleting one of them alone is refused with 400.
     */
    private static final String VERSION_0 = "idpUrl,relayStateParameterName,useridTransformationRegex,useridTransformationReplacement,setLoginUrl,"
            + "overrideLogOutURL,enableUserForLogin,logoutUrl,defaultRedirectUrl,groupsToAddUserTo,nonSsoUserAgents,nonSsoDestinations,"
            + "errorPageTemplate,loggedOutPageTemplate,base64encodedCertificate,base64encodedIdPCertificate";

    private static String path(String key) {
        // URLEncoder encodes for forms and turns spaces into "+", which a path would read
        // literally, so they become %20; colons and commas are percent-encoded as well.
        return ToolboxHost.REST + "/configuration/" + URLEncoder.encode(key, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static JsonNode stored(ToolboxHost toolbox) throws Exception {
        // Reads the list as admin and parses it, so tests can pick entries by index.
        return new ObjectMapper().readTree(toolbox.admin("GET", ToolboxHost.REST + "/configuration").body());
    }

    @ParameterizedTest
    @CsvSource({"jira,8.5.0", "jira,7.2.0", "confluence,7.4.0", "bitbucket,6.10.0", "bamboo,6.10.0", "fisheye,4.8.0"})
    void pagesRenderAndListTheStoredConfigurationsInEveryProduct(String product, String version) throws Exception {
        try (ToolboxHost toolbox = new ToolboxHost(product, version)) {
            HttpResponse<String> index = toolbox.admin("GET", "/plugins/servlet/samlsso/toolbox");
            assertEquals(200, index.statusCode());
            // The index page links to the configuration page, and that page calls the REST list.
            assertTrue(index.body().contains("toolbox/configuration"));
            HttpResponse<String> page = toolbox.admin("GET", "/plugins/servlet/samlsso/toolbox/configuration");
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("rest/samlsso-toolbox/1.0/configuration"));

            JsonNode configurations = stored(toolbox);
            // The seed gives thirteen entries; the stored flag and version of the first three and
            // of the last are joined into one string, so a mismatch shows all four at once.
            assertEquals(13, configurations.size());
            assertEquals("true 0, true 1, false 2, true 11", configurations.get(0).get("stored") + " " + configurations.get(0).get("version")
                    + ", " + configurations.get(1).get("stored") + " " + configurations.get(1).get("version")
                    + ", " + configurations.get(2).get("stored") + " " + configurations.get(2).get("version")
                    + ", " + configurations.get(12).get("stored") + " " + configurations.get(12).get("version"));
        }
    }

    @Test
    void onlySystemAdminsReachTheConfigurations() throws Exception {
        try (ToolboxHost toolbox = new ToolboxHost("jira", "8.5.0")) {
            String list = ToolboxHost.REST + "/configuration";
            // The REST list refuses anonymous and non-admin callers alike with 403, while the
            // servlet page answers an anonymous call with 401.
            assertEquals(403, toolbox.call(null, "GET", list, null).statusCode());
            assertEquals(403, toolbox.call("bob", "GET", list, null).statusCode());
            // Reading or deleting a single entry is refused to the same non-admin user.
            assertEquals(403, toolbox.call("bob", "GET", path(PREFIX + "xmlConfiguration"), null).statusCode());
            assertEquals(403, toolbox.call("bob", "DELETE", path(PREFIX + "xmlConfiguration"), null).statusCode());
            assertEquals(401, toolbox.call(null, "GET", "/plugins/servlet/samlsso/toolbox", null).statusCode());
        }
    }

    @Test
    void downloadsAStoredConfigurationByItsKind() throws Exception {
        try (ToolboxHost toolbox = new ToolboxHost("confluence", "7.4.0")) {
            // The kind after the prefix decides the content type: jsonConfiguration gives JSON
            // sent as a download named after the key plus ".json", xmlConfiguration gives XML, and
            // a plain setting such as idpUrl gives text.
            HttpResponse<String> json = toolbox.admin("GET", path(PREFIX + "11:jsonConfiguration"));
            assertEquals(200, json.statusCode());
            assertEquals("application/json", json.headers().firstValue("Content-Type").orElse(""));
            assertEquals("attachment; filename=\"" + PREFIX + "11:jsonConfiguration.json\"", json.headers().firstValue("Content-Disposition").orElse(""));
            assertTrue(json.body().contains("Example IdP"));
            HttpResponse<String> xml = toolbox.admin("GET", path(PREFIX + "xmlConfiguration"));
            assertEquals("application/xml", xml.headers().firstValue("Content-Type").orElse(""));
            HttpResponse<String> text = toolbox.admin("GET", path(PREFIX + "idpUrl"));
            assertEquals("text/plain", text.headers().firstValue("Content-Type").orElse(""));
            // A key the seed holds nothing for gives 404.
            assertEquals(404, toolbox.admin("GET", path(PREFIX + "2:xmlConfiguration")).statusCode());
        }
    }

    @Test
    void deletesStoredConfigurationsAndTheLegacySettingsOfVersion0() throws Exception {
        try (ToolboxHost toolbox = new ToolboxHost("bitbucket", "6.10.0")) {
            // The first delete gives 204; afterwards reading and deleting the same key both give
            // 404, so a repeated delete is reported as not found.
            assertEquals(204, toolbox.admin("DELETE", path(PREFIX + "11:jsonConfiguration")).statusCode());
            assertEquals(404, toolbox.admin("GET", path(PREFIX + "11:jsonConfiguration")).statusCode());
            assertEquals(404, toolbox.admin("DELETE", path(PREFIX + "11:jsonConfiguration")).statusCode());
            // Deleting the legacy key list removes idpUrl among others and marks the first listed
            // entry as not stored; a second delete finds nothing and gives 404.
            assertEquals(204, toolbox.admin("DELETE", path(VERSION_0)).statusCode());
            assertEquals(404, toolbox.admin("GET", path(PREFIX + "idpUrl")).statusCode());
            assertEquals("false", stored(toolbox).get(0).get("stored").asText());
            assertEquals(404, toolbox.admin("DELETE", path(VERSION_0)).statusCode());
            // Even after the legacy settings are gone, deleting one alone gives 400 rather than
            // 404.
            assertEquals(400, toolbox.admin("DELETE", path(PREFIX + "idpUrl")).statusCode());
        }
    }
}

/*
 * Admin-only REST endpoints under /configuration that list, download and delete the setting keys
 * used by each known configuration format version. A static table maps each version to its storage
 * key. Listing refreshes each entry's stored flag through SettingsEditor.keyExists and returns the
 * table as JSON. Download returns one raw value with a content type chosen from the key, and
 * delete removes a key only if it appears in the table. Every endpoint first answers 403 to
 * callers who are not system administrators.
 */
package com.priritor.samlsso.toolbox.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.priritor.samlsso.toolbox.Utils;
import com.priritor.samlsso.toolbox.configuration.Configuration;
import com.priritor.samlsso.toolbox.configuration.SettingsEditor;
import com.priritor.samlsso.toolbox.configuration.SettingsEditorException;
import com.priritor.samlsso.toolbox.configuration.SettingsItem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/configuration")
@Component
public class ConfigurationResource {
    /**
     * Prefix shared by the storage keys; version 0 names get it added at lookup time rather than
     * in the table.
     */
    private static final String CONFIG_KEY_PREFIX = "com.priritor.atlasplugins.samlsso:";
    /**
     * Static and shared by every instance and request. Order matters because delete treats element
     * 0 as the version 0 entry. Two entries share version 7, one XML and one JSON, so version
     * alone does not identify an entry.
     */
    private static final List<Configuration> configurations = new ArrayList<>();
    private final SettingsEditor settingsEditor;
    private final UserManager userManager;

    static {
        // Version 0 stored each setting under its own key; the key lists them comma-separated without prefix
        configurations.add(new Configuration(0, "idpUrl,relayStateParameterName,useridTransformationRegex,useridTransformationReplacement,setLoginUrl,overrideLogOutURL,enableUserForLogin," +
                "logoutUrl,defaultRedirectUrl,groupsToAddUserTo,nonSsoUserAgents,nonSsoDestinations,errorPageTemplate,loggedOutPageTemplate,base64encodedCertificate,base64encodedIdPCertificate", "0.11.x and older"));
        configurations.add(new Configuration(1, CONFIG_KEY_PREFIX + "xmlConfiguration", "0.12.x - 0.14.x"));
        configurations.add(new Configuration(2, CONFIG_KEY_PREFIX + "2:xmlConfiguration", "0.15.x"));
        configurations.add(new Configuration(3, CONFIG_KEY_PREFIX + "3:xmlConfiguration", "2.0.x"));
        configurations.add(new Configuration(4, CONFIG_KEY_PREFIX + "4:xmlConfiguration", "2.1.x - 2.2.x"));
        configurations.add(new Configuration(5, CONFIG_KEY_PREFIX + "5:xmlConfiguration", "2.3.x"));
        configurations.add(new Configuration(6, CONFIG_KEY_PREFIX + "6:xmlConfiguration", "2.4.x - 3.0.x"));
        configurations.add(new Configuration(7, CONFIG_KEY_PREFIX + "7:xmlConfiguration", "3.1.x"));
        configurations.add(new Configuration(7, CONFIG_KEY_PREFIX + "7:jsonConfiguration", "3.2.x (JSON V7)"));
        configurations.add(new Configuration(8, CONFIG_KEY_PREFIX + "8:jsonConfiguration", "3.2.x (JSON V8)"));
        configurations.add(new Configuration(9, CONFIG_KEY_PREFIX + "9:jsonConfiguration", "3.3.x - 3.6.x"));
        configurations.add(new Configuration(10, CONFIG_KEY_PREFIX + "10:jsonConfiguration", "4.0.x - 4.0.11"));
        configurations.add(new Configuration(11, CONFIG_KEY_PREFIX + "11:jsonConfiguration", "5.0.x"));
    }

    @Autowired
    public ConfigurationResource(SettingsEditor settingsEditor, @ComponentImport UserManager userManager) {
        this.settingsEditor = settingsEditor;
        this.userManager = userManager;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getConfigurations(@Context HttpServletRequest request) {
        UserProfile userProfile = userManager.getRemoteUser(request);
        // A missing remote user, or one without system admin rights, gets 403 before any settings
        // are read.
        if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // the configurations are shared by every request
        synchronized (configurations) {
            for (Configuration configuration : configurations) {
                // Version 0 counts as stored if any of its names exists under the prefix, and the
                // loop stops at the first hit. For "idpUrl,relayStateParameterName,..." a stored
                // idpUrl alone marks it true; if none exists, the flag keeps false from the last
                // check.
                if (configuration.getVersion() == 0) {
                    String keys[] = configuration.getKey().split(",");
                    for (String key : keys) {
                        configuration.setStored(settingsEditor.keyExists(CONFIG_KEY_PREFIX + key));
                        if (configuration.isStored()) {
                            break;
                        }
                    }
                    // Skips the single-key check below, which would otherwise look up the whole
                    // comma-separated string as one key and overwrite the result.
                    continue;
                }
                configuration.setStored(settingsEditor.keyExists(configuration.getKey()));
            }
            // Serialized while still holding the lock, so the stored flags in the response are the
            // ones this request just set.
            return Response.ok(Utils.asJson(configurations)).build();
        }
    }

    @GET
    @Path("/{key}")
    public Response getConfiguration(@Context HttpServletRequest request, @PathParam("key") String key) {
        UserProfile userProfile = userManager.getRemoteUser(request);
        if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The type follows the key's suffix: "...:11:jsonConfiguration" gives application/json and
        // a filename ending in ".json", "...:xmlConfiguration" gives XML, and anything else gives
        // plain text.
        if (settingsEditor.keyExists(key)) {
            String contentType = "text/plain";
            String extension = ".txt";
            if (key.contains(":jsonConfiguration")) {
                contentType = "application/json";
                extension = ".json";
            } else if (key.contains(":xmlConfiguration")) {
                contentType = "application/xml";
                extension = ".xml";
            }
            try {
                // keyExists also returns true when the value is not a string, so get can still
                // throw here, which yields 500 with the exception message.
                return Response.ok(settingsEditor.get(key).getValue())
                        .header("Content-Type", contentType)
                        .header("Content-Disposition", "attachment; filename=\"" + key + extension + "\"").build();
            } catch (SettingsEditorException e) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
            }
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @DELETE
    @Path("/{key}")
    public Response deleteConfiguration(@Context HttpServletRequest request, @PathParam("key") String key) {
        UserProfile userProfile = userManager.getRemoteUser(request);
        if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // Only keys exactly matching a table entry may be deleted, and anything else gets 400. For
        // version 0 the caller passes the full comma-separated string.
        boolean knownKey = isKnownKey(key);
        if (!knownKey) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // Element 0 is the version 0 entry. Each of its names is deleted separately under the
        // prefix, and the response is 204 if at least one existed, otherwise 404.
        if (key.equals(configurations.get(0).getKey())) {
            boolean deleted = false;
            String[] keys = key.split(",");
            for (String keyToDelete : keys) {
                if (settingsEditor.keyExists(CONFIG_KEY_PREFIX + keyToDelete)) {
                    settingsEditor.delete(new SettingsItem(CONFIG_KEY_PREFIX + keyToDelete, null));
                    deleted = true;
                }
            }
            return deleted ? Response.noContent().build() : Response.status(Response.Status.NOT_FOUND).build();
        } else {
            if (settingsEditor.keyExists(key)) {
                settingsEditor.delete(new SettingsItem(key, null));
                return Response.noContent().build();
            }
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    /**
     * Linear exact-string match against the table. No lock is taken because the keys are only set
     * during static setup.
     */
    private boolean isKnownKey(@Nonnull String key) {
        boolean knownKey = false;
        for (Configuration configuration : configurations) {
            if (configuration.getKey().equals(key)) {
                knownKey = true;
                break;
            }
        }
        return knownKey;
    }
}

/*
 * Exposes a JSON REST resource under /user for user maintenance; every endpoint first calls
 * isNoSystemAdmin and answers 403 Forbidden to anyone who is not a logged-in system administrator.
 * The three bulk jobs (convert all to SAML users, convert all to non-SAML users, clear all
 * passwords) share one pattern on their path: POST hands the job to UserHandler and answers 202
 * Accepted with no body, GET reads the job's Status, DELETE clears it. The single-user endpoints
 * take a username from the path and, where present, a directoryId query parameter that defaults to
 * -1. UserHandler's results are turned into JSON by Utils.asJson.
 */
package com.priritor.samlsso.toolbox.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.samlsso.toolbox.Utils;
import com.priritor.samlsso.toolbox.user.Status;
import com.priritor.samlsso.toolbox.user.UserHandler;
import com.priritor.samlsso.toolbox.user.UserWithState;

import de.priritor.atlasuser.api.user.AtlasUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/user")
@Produces({MediaType.APPLICATION_JSON})
@Component
public class UserResource {
    // Shared by all requests and used only to parse the attribute map in updateUserAttributes.
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final UserHandler userHandler;
    private final UserManager userManager;

    @Autowired
    public UserResource(UserHandler userHandler, @ComponentImport UserManager userManager) {
        this.userHandler = userHandler;
        this.userManager = userManager;
    }

    // True when the request has no remote user or that user is not a system administrator; the
    // null check comes first so getUserKey is never called on a missing profile.
    private boolean isNoSystemAdmin(HttpServletRequest request) {
        UserProfile userProfile = userManager.getRemoteUser(request);
        return userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey());
    }

    private static Response forbidden() {
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    // A null Status is answered as 204 No Content, anything else as 200 with the status serialized
    // to JSON.
    private static Response status(Status status) {
        return status == null ? Response.noContent().build() : Response.ok(Utils.asJson(status)).build();
    }

    @GET
    public Response allUsersWithState(@Context HttpServletRequest request) {
        if (isNoSystemAdmin(request)) {
            return forbidden();
        }
        // UserHandler passes each user to the users::add callback, so the list is filled before it
        // is serialized; the Status is created just for this call and not kept here.
        List<UserWithState> users = new ArrayList<>();
        userHandler.allUsersWithState(new Status("allUsersWithState"), users::add);
        return Response.ok(Utils.asJson(users)).build();
    }

    @POST
    @Path("/convertAllToSamlUser")
    public Response convertAllToSamlUser(@Context HttpServletRequest request) {
        if (isNoSystemAdmin(request)) {
            return forbidden();
        }
        userHandler.convertAllToSamlUser();
        // 202 Accepted with no body; the job's progress is read with the GET on the same path.
        return Response.status(Response.Status.ACCEPTED).build();
    }

    @GET
    @Path("/convertAllToSamlUser")
    public Response getConvertAllToSamlUserStatus(@Context HttpServletRequest request) {
        // The admin check runs before UserHandler is asked, so a refused caller never learns
        // whether a status exists.
        return isNoSystemAdmin(request) ? forbidden() : status(userHandler.getConvertAllToSamlUserStatus());
    }

    @DELETE
    @Path("/convertAllToSamlUser")
    public Response clearConvertAllToSamlUserStatus(@Context HttpServletRequest request) {
        if (isNoSystemAdmin(request)) {
            return forbidden();
        }
        // Answers 204 No Content after the handler call, whatever status was stored before.
        userHandler.clearConvertAllToSamlUserStatus();
        return Response.noContent().build();
    }

    @POST
    @Path("/convertAllToNonSamlUser")
    public Response convertAllToNonSamlUser(@Context HttpServletRequest request) {
        if (isNoSystemAdmin(request)) {
            return forbidden();
        }
        userHandler.convertAllToNonSamlUser();
        return Response.status(Response.Status.ACCEPTED).build();
    }

    @GET
    @Path("/convertAllToNonSamlUser")
    public Response getConvertAllToNonSamlUserStatus(@Context HttpServletRequest request) {
        return isNoSystemAdmin(request) ? forbidden() : status(userHandler.getConvertAllToNonSamlUserStatus());
    }

    @DELETE
    @Path("/convertAllToNonSamlUser")
    public Response clearConvertAllToNonSamlUserStatus(@Context HttpServletRequest request) {
        if (isNoSystemAdmin(request)) {
            return forbidden();
        }
        userHandler.clearConvertAllToNonSamlUserStatus();
        return Response.noContent().build();
    }

    @POST
    @Path("/clearPasswordForAllUsers")
    public Response clearPasswordForAllUsers(@Context HttpServletRequest request) {
        if (isNoSystemAdmin(request)) {
            return forbidden();
        }
        userHandler.clearPasswordForAllUsers();
        return Response.status(Response.Status.ACCEPTED).build();
    }

    @GET
    @Path("/clearPasswordForAllUsers")
    public Response getClearPasswordForAllUsersStatus(@Context HttpServletRequest request) {
        return isNoSystemAdmin(request) ? forbidden() : status(userHandler.getClearPasswordForAllUsersStatus());
    }

    @DELETE
    @Path("/clearPasswordForAllUsers")
    public Response clearPasswordForAllUsersStatus(@Context HttpServletRequest request) {
        if (isNoSystemAdmin(request)) {
            return forbidden();
        }
        userHandler.clearPasswordForAllUsersStatus();
        return Response.noContent().build();
    }

    @POST
    @Path("/{username}/convertToSamlUser")
    public Response convertToSamlUser(@Context HttpServletRequest request, @PathParam("username") String username) {
        // The handler's result is returned as JSON with 200 whatever it holds; the HTTP status
        // reflects only the admin check.
        return isNoSystemAdmin(request) ? forbidden() : Response.ok(Utils.asJson(userHandler.convertToSamlUser(username))).build();
    }

    @POST
    @Path("/{username}/convertToNonSamlUser")
    public Response convertToNonSamlUser(@Context HttpServletRequest request, @PathParam("username") String username) {
        return isNoSystemAdmin(request) ? forbidden() : Response.ok(Utils.asJson(userHandler.convertToNonSamlUser(username))).build();
    }

    @POST
    @Path("/{username}/clearPassword")
    public Response clearPassword(@Context HttpServletRequest request, @PathParam("username") String username) {
        return isNoSystemAdmin(request) ? forbidden() : Response.ok(Utils.asJson(userHandler.clearPassword(username))).build();
    }

    // Without the query parameter directoryId is -1 and is passed to UserHandler as it is; a value
    // that is not an int is refused by the JAX-RS runtime before this method runs.
    @GET
    @Path("/{username}")
    public Response getUser(@Context HttpServletRequest request, @PathParam("username") String username,
                            @QueryParam("directoryId") @DefaultValue("-1") int directoryId) {
        if (isNoSystemAdmin(request)) {
            return forbidden();
        }
        Optional<AtlasUser> user = userHandler.getUser(username, directoryId);
        // An empty Optional becomes 404 Not Found with no body, for example when no user of that
        // name is found.
        return user.isPresent() ? Response.ok(Utils.asJson(user.get())).build() : Response.status(Response.Status.NOT_FOUND).build();
    }

    @PUT
    @Path("/{username}")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response updateUserAttributes(@Context HttpServletRequest request, @PathParam("username") String username,
                                         @QueryParam("directoryId") @DefaultValue("-1") int directoryId, String attributes) {
        if (isNoSystemAdmin(request)) {
            return forbidden();
        }
        try {
            // The body must be one flat JSON object of strings, e.g. {"city":"Berlin"}; a nested
            // object or array as a value makes the parser throw, which is caught below.
            Map<String, String> attributeMap = objectMapper.readValue(attributes, new TypeReference<Map<String, String>>() { });
            return Response.ok(Utils.asJson(userHandler.updateUserAttributes(username, directoryId, attributeMap))).build();
        } catch (IOException e) {
            // A body that cannot be read as such a map answers 400 Bad Request with the parser's
            // message as the entity.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @DELETE
    @Path("/{username}")
    public Response deleteUser(@Context HttpServletRequest request, @PathParam("username") String username,
                               @QueryParam("directoryId") @DefaultValue("-1") int directoryId) {
        // Returns the handler's delete result as JSON with 200; a missing directoryId reaches
        // UserHandler as -1.
        return isNoSystemAdmin(request) ? forbidden() : Response.ok(Utils.asJson(userHandler.deleteUser(username, directoryId))).build();
    }
}

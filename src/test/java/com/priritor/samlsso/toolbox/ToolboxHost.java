package com.priritor.samlsso.toolbox;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.host.Host;

/** The plug-in started by the stand-in host with the shipped seed, and HTTP calls to it as a user. */
public final class ToolboxHost implements AutoCloseable {
    public static final String REST = "/rest/samlsso-toolbox/1.0";
    /**
     * One client shared by every host in the test run.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    public final Host host;

    public ToolboxHost(String product, String version) throws Exception {
        // The seed path is relative to the working directory, so the tests must run from their
        // module directory.
        this.host = Host.start(product, version, new File("../stubs/seed.json"), 0);
    }

    /** method and path as the given user (null: anonymous) whose password is the seed's: the name itself */
    public HttpResponse<String> call(String user, String method, String path, String body) throws Exception {
        // path is appended to the base URI as given, so it must start with "/" and already be
        // encoded.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.baseUri() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // A JSON content type only when there is a body.
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        if (user != null) {
            // The credentials go with every request, so no 401 challenge round trip is needed.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Calls without a body as the seed's admin user.
     */
    public HttpResponse<String> admin(String method, String path) throws Exception {
        return call("admin", method, path, null);
    }

    @Override
    public void close() throws Exception {
        host.close();
    }
}

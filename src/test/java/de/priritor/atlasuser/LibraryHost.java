package de.priritor.atlasuser;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.host.Host;
import standin.host.HostEnvironment;

/** The plug-in's context for one product as the stand-in host builds it, for calling the exported services. */
public final class LibraryHost {
    /**
     * Only static helpers, so there are no instances.
     */
    private LibraryHost() {
    }

    /** the shipped seed, to be changed by a test before it starts a context */
    public static ObjectNode seed() throws IOException {
        // The path is resolved against the working directory. Each call parses a fresh tree, so
        // one test's edits never reach another.
        return (ObjectNode) new ObjectMapper().readTree(new File("../stubs/seed.json"));
    }

    public static AnnotationConfigApplicationContext start(String product, String version, ObjectNode seed) {
        // The caller owns the returned context and must close it. The tests do this with
        // try-with-resources.
        return Host.createContext(new HostEnvironment(product, version, seed));
    }
}

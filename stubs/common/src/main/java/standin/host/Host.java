/* Stand-in host: does the host product's part for the plug-in: loads its components for one product, hands them the
   in-memory host services, and serves the descriptor's servlets and REST on localhost. */
package standin.host;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.bamboo.BambooHost;
import standin.bitbucket.BitbucketHost;
import standin.confluence.ConfluenceHost;
import standin.crowd.CrowdStore;
import standin.jira.JiraHost;
import standin.sal.SalHost;

public final class Host implements AutoCloseable {
    private static final Map<String, Class<? extends Annotation>> PRODUCT_COMPONENTS = Map.of("jira", JiraComponent.class,
            "confluence", ConfluenceComponent.class, "bitbucket", BitbucketComponent.class, "bamboo", BambooComponent.class,
            "fisheye", FecruComponent.class);

    public final HostEnvironment env;
    private final AnnotationConfigApplicationContext context;
    private final Server server;

    private Host(HostEnvironment env, AnnotationConfigApplicationContext context, Server server) {
        this.env = env;
        this.context = context;
        this.server = server;
    }

    /** Starts the product with the seed and serves the plug-in on localhost (port 0: any free port). */
    public static Host start(String product, String version, File seed, int port) throws Exception {
        HostEnvironment env = new HostEnvironment(product, version, new ObjectMapper().readTree(seed));
        AnnotationConfigApplicationContext context = createContext(env);
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(serve(context, env.get(CrowdStore.class)));
        server.start();
        return new Host(env, context, server);
    }

    /** The plug-in's Spring context as the host's spring scanner builds it for the product. */
    public static AnnotationConfigApplicationContext createContext(HostEnvironment env) {
        Class<? extends Annotation> productComponent = PRODUCT_COMPONENTS.get(env.product);
        if (productComponent == null) {
            throw new IllegalArgumentException("Unknown product " + env.product + ", known: " + PRODUCT_COMPONENTS.keySet());
        }
        CrowdStore.register(env);
        SalHost.register(env);
        switch (env.product) {
            case "jira": JiraHost.register(env); break;
            case "confluence": ConfluenceHost.register(env); break;
            case "bitbucket": BitbucketHost.register(env); break;
            case "bamboo": BambooHost.register(env); break;
            default: break;
        }
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Host services enter the plug-in's context directly as singletons, whereas in a product
        // they are OSGi services that the plug-in imports.
        env.beans.forEach(context.getBeanFactory()::registerSingleton);
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context, false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Component.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(productComponent));
        // Components are found by scanning these packages on the class path, whereas the spring
        // scanner in a product reads the component index written into the plug-in when it is
        // built.
        scanner.scan("com.priritor", "de.priritor");
        context.refresh();
        return context;
    }

    /** The descriptor's servlets at /plugins/servlet/url-pattern and its REST resources at /rest/path/version. */
    private static ServletContextHandler serve(AnnotationConfigApplicationContext context, CrowdStore crowd) throws Exception {
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.addFilter(new FilterHolder(new LoginFilter(crowd)), "/*", EnumSet.of(DispatcherType.REQUEST));
        Document descriptor;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        NodeList servlets = descriptor.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            Element servlet = (Element) servlets.item(i);
            HttpServlet instance = (HttpServlet) context.getAutowireCapableBeanFactory()
                    .autowire(Class.forName(servlet.getAttribute("class")), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
            // Only the first url-pattern of each servlet module is mapped, whereas a product maps
            // every url-pattern the module lists.
            String pattern = servlet.getElementsByTagName("url-pattern").item(0).getTextContent().trim();
            handler.addServlet(new ServletHolder(instance), "/plugins/servlet" + pattern);
        }
        NodeList rest = descriptor.getElementsByTagName("rest");
        for (int i = 0; i < rest.getLength(); i++) {
            Element module = (Element) rest.item(i);
            DefaultResourceConfig resources = new DefaultResourceConfig();
            resources.getSingletons().addAll(context.getBeansWithAnnotation(Path.class).values());
            handler.addServlet(new ServletHolder(new ServletContainer(resources)),
                    "/rest" + module.getAttribute("path") + "/" + module.getAttribute("version") + "/*");
        }
        return handler;
    }

    public URI baseUri() {
        return URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    }

    public void join() throws InterruptedException {
        server.join();
    }

    @Override
    public void close() throws Exception {
        server.stop();
        context.close();
    }
}

// Stand-in for the host program: does Jira's part in loading this plug-in, and no more.
package standin.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import standin.ao.H2ActiveObjects;
import standin.jira.InMemoryJira;
import standin.template.VelocityTemplateRenderer;

/**
 * Reads the plug-in's atlassian-plugin.xml, builds each module by constructor injection from the
 * component registry, runs the upgrade tasks by build number and serves the servlets and REST
 * resources with Jetty and Jersey on the port and context of {@code jira.baseurl}. Requests with
 * HTTP Basic credentials of a user of the data file run as that user; others are anonymous.
 * <p>
 * Start: {@code java standin.host.Host [data file]}, default {@code stubs/jira-data.json}, or the
 * system property {@code jira.data}.
 */
public class Host {
    private static final Logger LOG = LoggerFactory.getLogger(Host.class);

    private final Server server;

    public static void main(String[] args) throws Exception {
        String dataFile = args.length > 0 ? args[0] : System.getProperty("jira.data", "stubs/jira-data.json");
        Host host = new Host(Paths.get(dataFile));
        host.server.join();
    }

    /**
     * Loads the data file into the in-memory Jira, fills the registry and starts serving.
     */
    public Host(java.nio.file.Path dataFile) throws Exception {
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        InMemoryJira.load(dataFile);
        ComponentAccessor.register(ActiveObjects.class, new H2ActiveObjects());
        ComponentAccessor.register(TemplateRenderer.class,
                new VelocityTemplateRenderer(ComponentAccessor.getComponent(I18nResolver.class)));

        URI baseUrl = URI.create(ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(baseUrl.getPath().isEmpty() ? "/" : baseUrl.getPath());
        context.addFilter(new FilterHolder(new BasicAuthenticationFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));

        List<PluginUpgradeTask> upgradeTasks = new ArrayList<>();
        Element plugin;
        try (InputStream descriptor = Host.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getDocumentElement();
        }
        NodeList modules = plugin.getChildNodes();
        for (int i = 0; i < modules.getLength(); i++) {
            if (!(modules.item(i) instanceof Element)) {
                continue;
            }
            Element module = (Element) modules.item(i);
            switch (module.getTagName()) {
                case "servlet":
                    String urlPattern = "/plugins/servlet" + module.getElementsByTagName("url-pattern").item(0).getTextContent().trim();
                    context.addServlet(new ServletHolder((HttpServlet) build(module.getAttribute("class"))), urlPattern);
                    break;
                case "rest":
                    String restPath = "/rest" + module.getAttribute("path") + "/" + module.getAttribute("version") + "/*";
                    context.addServlet(new ServletHolder(new ServletContainer(restResources())), restPath);
                    break;
                case "component":
                    // Every component module is cast to PluginUpgradeTask and kept only as an
                    // upgrade task. Jira, in contrast, registers components of any type and treats
                    // only those that provide PluginUpgradeTask as upgrade tasks.
                    upgradeTasks.add((PluginUpgradeTask) build(module.getAttribute("class")));
                    break;
                case "customfield-type":
                    InMemoryJira.registerCustomFieldType(plugin.getAttribute("key") + ":" + module.getAttribute("key"),
                            (com.atlassian.jira.issue.customfields.CustomFieldType) build(module.getAttribute("class")));
                    break;
                // The panel is built and initialised with an empty descriptor but never registered
                // anywhere, so unlike in Jira no issue page ever shows it.
                case "issue-tabpanel":
                    ((IssueTabPanel) build(module.getAttribute("class"))).init(new IssueTabPanelModuleDescriptor() {
                    });
                    break;
                case "web-item":
                    // For a web item, only its condition class is built, which makes its
                    // constructor's dependencies resolve at start-up. The item itself is never
                    // rendered, unlike in Jira.
                    build(((Element) module.getElementsByTagName("condition").item(0)).getAttribute("class"));
                    break;
                default:
                    break;
            }
        }
        // At every start this runs all upgrade tasks in build-number order. SAL instead stores the
        // plug-in's last upgraded build number and runs only tasks with a higher number, each of
        // them once.
        upgradeTasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        for (PluginUpgradeTask upgradeTask : upgradeTasks) {
            LOG.info("Upgrade task {}: {}", upgradeTask.getBuildNumber(), upgradeTask.getClass().getSimpleName());
            upgradeTask.doUpgrade();
        }

        server = new Server(baseUrl.getPort());
        server.setHandler(context);
        server.start();
        LOG.info("Listening at {}", baseUrl);
    }

    public void stop() throws Exception {
        server.stop();
    }

    /**
     * A new instance of the class, its constructor's parameters taken from the registry.
     */
    static Object build(String className) throws Exception {
        Constructor<?> constructor = Class.forName(className).getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] arguments = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            arguments[i] = ComponentAccessor.getComponent(types[i]);
            if (arguments[i] == null) {
                throw new IllegalStateException(className + " needs a " + types[i].getName() + ", which no component gives");
            }
        }
        return constructor.newInstance(arguments);
    }

    /**
     * One instance of each {@code @Path} class of the plug-in.
     */
    private static DefaultResourceConfig restResources() throws Exception {
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
        for (String className : pluginClassNames()) {
            Class<?> type = Class.forName(className);
            if (type.isAnnotationPresent(Path.class)) {
                config.getSingletons().add(build(className));
            }
        }
        return config;
    }

    private static List<String> pluginClassNames() throws Exception {
        java.nio.file.Path root = Paths.get(Host.class.getClassLoader().getResource("atlassian-plugin.xml").toURI()).getParent();
        try (Stream<java.nio.file.Path> files = Files.walk(root)) {
            return files.map(file -> root.relativize(file).toString().replace(File.separatorChar, '/'))
                    .filter(name -> name.startsWith("misaza/plugins/") && name.endsWith(".class") && !name.contains("$"))
                    .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
                    .collect(Collectors.toList());
        }
    }
}

/*
 * Stand-in of the platform: the host program. It starts the in-memory content repository, registers the node
 * types of the platform and of every module on the class path, starts the OSGi framework with every bundle on the
 * class path (modules with Declarative Services components), loads each module's Spring context
 * (META-INF/spring/<module>.xml) as a child of the platform context, registers the Actions and render filters it
 * declares (and the Actions that modules register as OSGi services) and registers its content listeners,
 * background actions and Quartz jobs and triggers, hands the modules' OSGi configurations
 * (META-INF/configurations/<pid>.cfg, or <factory pid>-<name>.cfg for a factory configuration, each key
 * overridable by a system property) to ConfigurationAdmin, has Felix FileInstall watch the configuration folder
 * (setting config.dir), runs the modules' content rules, and serves HTTP on the settings' address (127.0.0.1), with
 * the modules' URL rewriting rules in front and their whiteboard servlets under /modules. As the platform does,
 * it imports the content the modules ship (META-INF/import/*.xml) at the repository's root, adds the render filters
 * and content listeners that modules register as OSGi services, and runs the modules' servlet filters
 * (HostFilters) in front of its servlet. In cluster mode it runs the cluster (Cluster). Stopping it stops the
 * modules.
 */
package org.selveno.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jackrabbit.api.JackrabbitWorkspace;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.camel.CamelContext;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.felix.atomos.Atomos;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.launch.Framework;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.selveno.ajax.gwt.helper.PublicationHelper;
import org.selveno.bin.Action;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.osgi.BundleUtils;
import org.selveno.osgi.FrameworkService;
import org.selveno.registries.ServicesRegistry;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRObservationManager;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.modulemanager.spi.ConfigService;
import org.selveno.services.render.RenderService;
import org.selveno.services.events.JournalEventReader;
import org.selveno.services.importexport.ImportExportService;
import org.selveno.services.content.rules.ActionJob;
import org.selveno.services.content.nodetypes.renderer.ChoiceListRendererService;
import org.selveno.services.content.nodetypes.renderer.ModuleChoiceListRenderer;
import org.selveno.services.content.rules.BackgroundAction;
import org.selveno.services.mail.MailService;
import org.selveno.services.notification.HttpClientService;
import org.selveno.services.render.RenderService;
import org.selveno.services.render.URLResolverFactory;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.transform.DocumentConverterService;
import org.selveno.services.usermanager.SelvenoGroupManagerService;
import org.selveno.services.render.filter.RenderFilter;
import org.selveno.services.seo.jcr.VanityUrlService;
import org.selveno.services.seo.urlrewrite.UrlRewriteService;
import org.selveno.services.scheduler.SchedulerService;
import org.selveno.services.sites.SelvenoSitesService;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.services.textextraction.TextExtractionService;
import org.selveno.services.tags.TaggingService;
import org.selveno.services.templates.SelvenoModuleAware;
import org.selveno.services.usermanager.SelvenoGroupManagerService;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.services.workflow.WorkflowService;
import org.selveno.settings.SettingsBean;
import org.selveno.utils.ScriptEngineUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public final class SelvenoHost {

    private static final Logger logger = LoggerFactory.getLogger(SelvenoHost.class);
    private static SelvenoHost shared;

    private final Properties settings = new Properties();
    private final Map<String, Action> actions = new ConcurrentHashMap<>();
    private final List<AbstractFilter> filters = new CopyOnWriteArrayList<>();
    private final List<javax.servlet.Filter> servletFilters = new ArrayList<>();
    private final List<GenericXmlApplicationContext> moduleContexts = new ArrayList<>();
    private final Map<String, Throwable> failedModules = new LinkedHashMap<>();
    /** Module bundles whose activator uses another module: started after that module's Spring context. */
    private final List<Bundle> laterBundles = new ArrayList<>();
    private final MailService mailService = new MailService();
    private RepositoryImpl repository;
    private Framework framework;
    private Server server;
    private final ServletContextHandler web = new ServletContextHandler(ServletContextHandler.SESSIONS);
    private Cluster cluster;
    private GenericApplicationContext platform;
    private SchedulerService schedulerService;
    private final TaggingService taggingService = new TaggingService();
    private final SelvenoTemplateManagerService templateManager = new SelvenoTemplateManagerService();

    /** Starts the host on the settings' port, or on a free one when port is 0. */
    public static SelvenoHost start(Integer port) throws Exception {
        SelvenoHost host = new SelvenoHost();
        host.startRepository();
        host.startFramework();
        host.loadModules();
        ContentRules.start(host.repository.login(new SimpleCredentials("admin", "admin".toCharArray())));
        host.serve(port != null ? port : Integer.parseInt(host.settings.getProperty("http.port")));
        return host;
    }

    /** One host for all the tests of a JVM. */
    public static synchronized SelvenoHost shared() throws Exception {
        if (shared == null) {
            shared = start(0);
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        SelvenoHost host = start(null);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        logger.info("Serving on http://{}:{}/ (modules that failed to start: {})",
                host.settings.getProperty("http.host"), host.getPort(), host.failedModules.keySet());
        host.server.join();
    }

    private SelvenoHost() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/selveno.properties")) {
            settings.load(in);
        }
        for (String key : settings.stringPropertyNames()) {
            settings.setProperty(key, System.getProperty(key, settings.getProperty(key)));
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("selveno.") || key.startsWith("cluster.")) {
                settings.setProperty(key, System.getProperty(key));
            }
        }
        // As the platform does, the cluster settings are system properties too.
        settings.stringPropertyNames().stream().filter(key -> key.startsWith("cluster."))
                .forEach(key -> System.setProperty(key, settings.getProperty(key)));
        if (settings.getProperty("selveno.var.disk.path", "").isBlank()) {
            settings.setProperty("selveno.var.disk.path", Path.of(System.getProperty("java.io.tmpdir"), "selveno-var").toString());
        }
        Files.createDirectories(Path.of(settings.getProperty("selveno.var.disk.path"), "karaf", "etc"));
        new SettingsBean(settings).setServletContext(web.getServletContext());
    }

    private void startRepository() throws Exception {
        try (InputStream config = getClass().getResourceAsStream("repository.xml")) {
            repository = RepositoryImpl.create(RepositoryConfig.create(config,
                    Files.createTempDirectory("jcr").toString()));
        }
        Session session = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
        try {
            ((JackrabbitWorkspace) session.getWorkspace()).createWorkspace("live");
            CndImporter.registerNodeTypes(new InputStreamReader(getClass().getResourceAsStream("base.cnd"),
                    StandardCharsets.UTF_8), session);
            for (Resource cnd : new PathMatchingResourcePatternResolver()
                    .getResources("classpath*:META-INF/definitions.cnd")) {
                CndImporter.registerNodeTypes(new StringReader(NodeTypeRegistry.getInstance().readI18nProperties(
                        new String(cnd.getInputStream().readAllBytes(), StandardCharsets.UTF_8))),
                        session, true);
            }
            session.getRootNode().addNode("sites", "nt:unstructured").addNode("systemsite", "jnt:virtualsite")
                    .setProperty("j:defaultLanguage", "en");
            session.getRootNode().addNode("mounts", "nt:unstructured");
            session.getRootNode().addNode("settings", "jnt:globalSettings");
            Node users = session.getRootNode().addNode("users", "nt:unstructured");
            users.addNode("guest", "jnt:user");
            Node root = users.addNode("root", "jnt:user");
            root.setProperty("j:password", SelvenoUserManagerService.digest(settings.getProperty("root.password")));
            session.save();
            // As the platform does when a module is first deployed, the content the module ships is imported.
            for (Resource xml : new PathMatchingResourcePatternResolver()
                    .getResources("classpath*:META-INF/import/*.xml")) {
                try (InputStream in = xml.getInputStream()) {
                    session.importXML("/", in, ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);
                }
            }
            session.save();
            Session live = repository.login(new SimpleCredentials("admin", "admin".toCharArray()), "live");
            live.getWorkspace().clone("default", "/sites", "/sites", false);
            // As on the platform, the users are in the live workspace too (a sign-in reads its user there).
            live.getWorkspace().clone("default", "/users", "/users", false);
            live.logout();
            // and a user added later (createUser, an import) reaches live once saved
            repository.login(new SimpleCredentials("admin", "admin".toCharArray())).getWorkspace()
                    .getObservationManager().addEventListener(events -> events.forEachRemaining(event -> {
                        try {
                            String path = ((javax.jcr.observation.Event) event).getPath();
                            Session target = repository.login(new SimpleCredentials("admin", "admin".toCharArray()), "live");
                            target.getWorkspace().clone("default", path, path, false);
                            target.logout();
                        } catch (RepositoryException e) {
                            logger.warn("User not copied to live: {}", e.getMessage());
                        }
                    }), javax.jcr.observation.Event.NODE_ADDED, "/users", false, null, null, false);
        } finally {
            session.logout();
        }
        new JCRSessionFactory(repository);
    }

    /**
     * Real OSGi (Felix on Atomos): the platform's services are registered, then every bundle on the class path is
     * started, with its DS components.
     */
    private void startFramework() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.slf4j.impl;version=1.7.36");
        config.put("atomos..class", "org.apache.felix.atomos.impl.base.AtomosClassPath");
        // Library jars that are bundles need not resolve (classes load from the class path); modules must.
        config.put("felix.log.level", "0");
        // Felix FileInstall makes a configuration of each .cfg file of the configuration folder, made when missing.
        config.put("felix.fileinstall.dir", Files.createDirectories(Path.of(settings.getProperty("config.dir")))
                .toString());
        config.put("felix.fileinstall.noInitialDelay", "true");
        config.put("felix.fileinstall.poll", "500");
        // Log4j 2 (which Elasticsearch's client logs with) starts its providers before the framework does: its bundle
        // activator holds their start-up lock until a start event that the framework hands on another thread.
        try {
            Class.forName("org.apache.logging.log4j.LogManager");
        } catch (ClassNotFoundException e) {
            // no module logs with Log4j 2
        }
        framework = Atomos.newAtomos(config).newFramework(config);
        framework.init();
        BundleContext platform = framework.getBundleContext();
        // Drools runs from the class path (ContentRules): its bundles are not started, else their activators would
        // register its services a second time.
        for (Bundle bundle : platform.getBundles()) {
            if (String.valueOf(bundle.getSymbolicName()).matches("org\\.(drools|kie)\\..*")) {
                bundle.adapt(BundleStartLevel.class).setStartLevel(2);
            }
        }
        // As the platform starts a module after the modules it uses, a module bundle whose activator imports a
        // package that another module exports starts just before its own Spring context (loadModules).
        Set<String> moduleExports = new HashSet<>();
        for (Bundle bundle : platform.getBundles()) {
            if (BundleUtils.isSelvenoModuleBundle(bundle)) {
                moduleExports.addAll(packages(bundle.getHeaders().get(Constants.EXPORT_PACKAGE)));
            }
        }
        for (Bundle bundle : platform.getBundles()) {
            Set<String> imports = packages(bundle.getHeaders().get(Constants.IMPORT_PACKAGE));
            imports.removeAll(packages(bundle.getHeaders().get(Constants.EXPORT_PACKAGE)));
            if (BundleUtils.isSelvenoModuleBundle(bundle) && bundle.getHeaders().get(Constants.BUNDLE_ACTIVATOR) != null
                    && imports.stream().anyMatch(moduleExports::contains)) {
                bundle.adapt(BundleStartLevel.class).setStartLevel(2);
                laterBundles.add(bundle);
            }
        }
        FrameworkService.setBundleContext(platform);
        platform.registerService(JCRTemplate.class, JCRTemplate.getInstance(), null);
        platform.registerService(JCRSessionFactory.class, JCRSessionFactory.getInstance(), null);
        platform.registerService(SelvenoUserManagerService.class, SelvenoUserManagerService.getInstance(), null);
        platform.registerService(SelvenoSitesService.class, SelvenoSitesService.getInstance(), null);
        platform.registerService(MailService.class, mailService, null);
        schedulerService = new SchedulerService();
        platform.registerService(SchedulerService.class, schedulerService, null);
        platform.registerService(TaggingService.class, taggingService, null);
        templateManager.setActions(actions);
        platform.registerService(new String[] {SelvenoTemplateManagerService.class.getName(),
                org.selveno.api.templates.SelvenoTemplateManagerService.class.getName()}, templateManager, null);
        platform.registerService(org.selveno.api.settings.SettingsBean.class, SettingsBean.getInstance(), null);
        platform.registerService(SelvenoSitesService.class, SelvenoSitesService.getInstance(), null);
        platform.registerService(SelvenoGroupManagerService.class, SelvenoGroupManagerService.getInstance(), null);
        platform.registerService(JCRPublicationService.class, JCRPublicationService.getInstance(), null);
        platform.registerService(JournalEventReader.class, new JournalEventReader(), null);
        CamelContext camelContext = new DefaultCamelContext();
        camelContext.start();
        platform.registerService(CamelContext.class, camelContext, null);
        // Actions that modules register as OSGi services are served as .{name}.do too.
        new ServiceTracker<Action, Action>(platform, Action.class, null) {
            @Override
            public Action addingService(ServiceReference<Action> reference) {
                Action action = super.addingService(reference);
                actions.put(action.getName(), action);
                return action;
            }

            @Override
            public void removedService(ServiceReference<Action> reference, Action action) {
                actions.remove(action.getName(), action);
                super.removedService(reference, action);
            }
        }.open();
        BundleUtils.setContext(platform);
        if (Boolean.parseBoolean(settings.getProperty("cluster.activated"))
                || !settings.getProperty("cluster.hazelcast.members").isBlank()) {
            cluster = new Cluster(settings, platform);
        }
        startPlatformContext();
        // The bundles start on the framework's own thread: wait for them, their components with them.
        CountDownLatch started = new CountDownLatch(1);
        platform.addFrameworkListener(event -> {
            if (event.getType() == FrameworkEvent.STARTED) {
                started.countDown();
            }
        });
        framework.start();
        started.await(2, TimeUnit.MINUTES);
        platform.registerService(ConfigService.class, new ConfigService(platform.getService(
                platform.getServiceReference(ConfigurationAdmin.class))), null);
        // The modules' render filters and content listeners that are OSGi services join the render chain and the
        // repository's observation.
        new ServiceTracker<RenderFilter, RenderFilter>(platform, RenderFilter.class, null) {
            @Override
            public RenderFilter addingService(ServiceReference<RenderFilter> reference) {
                RenderFilter filter = super.addingService(reference);
                filters.add((AbstractFilter) filter);
                return filter;
            }

            @Override
            public void removedService(ServiceReference<RenderFilter> reference, RenderFilter filter) {
                filters.remove(filter);
                super.removedService(reference, filter);
            }
        }.open(true);
        new ServiceTracker<DefaultEventListener, DefaultEventListener>(platform, DefaultEventListener.class, null) {
            @Override
            public DefaultEventListener addingService(ServiceReference<DefaultEventListener> reference) {
                DefaultEventListener listener = super.addingService(reference);
                try {
                    JCRObservationManager.addEventListener(listener);
                } catch (RepositoryException e) {
                    logger.error("Listener {} not registered", listener, e);
                }
                return listener;
            }
        }.open(true);
        configure(platform);
        for (Bundle bundle : framework.getBundleContext().getBundles()) {
            boolean module = BundleUtils.isSelvenoModuleBundle(bundle);
            if (bundle.getState() != Bundle.ACTIVE && module && !laterBundles.contains(bundle)) {
                logger.error("Module bundle {} did not start", bundle);
            }
        }
    }

    /** The package names of an Import-Package or Export-Package header. */
    private static Set<String> packages(String header) {
        Set<String> names = new HashSet<>();
        for (String clause : header == null ? new String[0] : header.replaceAll("\"[^\"]*\"", "").split(",")) {
            names.add(clause.split(";")[0].trim());
        }
        return names;
    }

    /** Starts a module bundle held back by startFramework, and waits until it is active. */
    private void startLater(Bundle bundle) throws Exception {
        laterBundles.remove(bundle);
        bundle.adapt(BundleStartLevel.class).setStartLevel(1);
        // The start-level thread starts it (its components with it): a request queued after it tells when it is done.
        CountDownLatch done = new CountDownLatch(1);
        framework.adapt(FrameworkStartLevel.class).setStartLevel(1, event -> done.countDown());
        done.await(30, TimeUnit.SECONDS);
        if (bundle.getState() != Bundle.ACTIVE) {
            logger.error("Module bundle {} did not start", bundle);
        }
    }

    private static void configure(BundleContext platform) throws Exception {
        ConfigurationAdmin configurationAdmin = platform.getService(
                platform.getServiceReference(ConfigurationAdmin.class));
        for (Resource cfg : new PathMatchingResourcePatternResolver()
                .getResources("classpath*:META-INF/configurations/*.cfg")) {
            Properties values = new Properties();
            try (InputStream in = cfg.getInputStream()) {
                values.load(in);
            }
            Hashtable<String, Object> properties = new Hashtable<>();
            values.stringPropertyNames().forEach(key -> properties.put(key,
                    System.getProperty(key, values.getProperty(key))));
            String pid = cfg.getFilename().replaceFirst("\\.cfg$", "");
            int dash = pid.indexOf('-');
            (dash < 0 ? configurationAdmin.getConfiguration(pid, "?") : configurationAdmin.getFactoryConfiguration(
                    pid.substring(0, dash), pid.substring(dash + 1), "?")).update(properties);
        }
    }

    /** The platform's beans, there before the OSGi components start, as the modules' contexts' parent. */
    private void startPlatformContext() {
        platform = new GenericApplicationContext();
        platform.registerBean("jcrTemplate", JCRTemplate.class, JCRTemplate::getInstance);
        platform.registerBean("jcrSessionFactory", JCRSessionFactory.class, JCRSessionFactory::getInstance);
        platform.registerBean("userManagerService", SelvenoUserManagerService.class,
                SelvenoUserManagerService::getInstance);
        platform.registerBean("scriptEngineUtils", ScriptEngineUtils.class);
        platform.registerBean("UrlRewriteService", UrlRewriteService.class);
        platform.registerBean("org.selveno.services.seo.jcr.VanityUrlService", VanityUrlService.class);
        platform.registerBean("mailService", MailService.class, () -> mailService);
        platform.registerBean("groupManagerService", SelvenoGroupManagerService.class,
                SelvenoGroupManagerService::getInstance);
        platform.registerBean("documentConverterService", DocumentConverterService.class);
        platform.registerBean("selvenoProperties", Properties.class, () -> settings);
        if (cluster != null) {
            cluster.register(platform);
        }
        ServicesRegistry.getInstance().setSchedulerService(schedulerService);
        platform.registerBean("schedulerService", SchedulerService.class, () -> schedulerService);
        platform.registerBean("taggingService", TaggingService.class, () -> taggingService);
        platform.registerBean("httpClientService", HttpClientService.class);
        platform.registerBean("jcrPublicationService", JCRPublicationService.class,
                JCRPublicationService::getInstance);
        platform.registerBean("renderService", RenderService.class, () -> RenderService.getInstance() != null
                ? RenderService.getInstance() : new RenderService(filters, PlatformServlet::renderPage));
        platform.registerBean("importExportService", ImportExportService.class, ImportExportService::getInstance);
        platform.registerBean("workflowService", WorkflowService.class, WorkflowService::getInstance);
        platform.registerBean("publicationHelper", PublicationHelper.class);
        platform.registerBean("urlResolverFactory", URLResolverFactory.class);
        platform.registerBean(TextExtractionService.class.getName(), TextExtractionService.class);
        platform.registerBean("sitesService", SelvenoSitesService.class, SelvenoSitesService::getInstance);
        platform.registerBean("selvenoTemplateManagerService", SelvenoTemplateManagerService.class,
                () -> templateManager);
        platform.registerBean("settingsBean", SettingsBean.class, SettingsBean::getInstance);
        platform.registerBean("choiceListRendererService", ChoiceListRendererService.class,
                ChoiceListRendererService::getInstance);
        platform.refresh();
        SpringContextSingleton.setPlatformContext(platform);
    }

    private void loadModules() throws Exception {
        List<String> started = new ArrayList<>();
        register(new PublishAction(), "publish");
        register(new UnpublishAction(), "unpublish");
        register(new ImportAction(), "import");
        // Modules start in the order of their names (a numbered folder after those it uses).
        Resource[] xmls = new PathMatchingResourcePatternResolver().getResources("classpath*:META-INF/spring/*.xml");
        Arrays.sort(xmls, Comparator.comparing(Resource::getFilename));
        for (Resource xml : xmls) {
            String module = xml.getFilename().replaceFirst("\\.xml$", "");
            GenericXmlApplicationContext context = new GenericXmlApplicationContext();
            Bundle[] moduleBundle = new Bundle[1];
            Bundle bundle;
            context.setParent(platform);
            context.getBeanFactory().addBeanPostProcessor(new BeanPostProcessor() {
                @Override
                public Object postProcessBeforeInitialization(Object bean, String name) {
                    // the module's own bundle context, when the module is an active bundle
                    if (bean instanceof BundleContextAware) {
                        ((BundleContextAware) bean).setBundleContext(moduleBundle[0] != null
                                && moduleBundle[0].getBundleContext() != null ? moduleBundle[0].getBundleContext()
                                : framework.getBundleContext());
                    }
                    return bean;
                }
            });
            if (!settings.getProperty(HostFilters.STORE).isEmpty()) {
                context.getEnvironment().setActiveProfiles(settings.getProperty(HostFilters.STORE));
            }
            try {
                context.load(xml);
                // Module beans that ask for their module get it when the module is a bundle.
                bundle = Arrays.stream(framework.getBundleContext().getBundles())
                        .filter(b -> b.getEntry("META-INF/spring/" + xml.getFilename()) != null).findFirst().orElse(null);
                if (laterBundles.contains(bundle)) {
                    startLater(bundle);
                }
                moduleBundle[0] = bundle;
                context.getBeanFactory().addBeanPostProcessor(new BeanPostProcessor() {
                    @Override
                    public Object postProcessBeforeInitialization(Object bean, String name) {
                        if (bean instanceof SelvenoModuleAware && bundle != null) {
                            ((SelvenoModuleAware) bean).setSelvenoModule(new SelvenoTemplatesPackage(module, bundle));
                        }
                        return bean;
                    }
                });
                context.refresh();
            } catch (RuntimeException e) {
                logger.error("Module {} failed to start: {}", module, e.getMessage());
                failedModules.put(module, e);
                continue;
            }
            SpringContextSingleton.addModuleContext(context);
            templateManager.addTemplatePackage(new SelvenoTemplatesPackage(module, bundle, context));
            // The module's servlets (a JAX-RS application in a servlet container among them) are served at
            // /modules/<bean name>.
            context.getBeansOfType(javax.servlet.Servlet.class).forEach((name, servlet) -> framework.getBundleContext()
                    .registerService(javax.servlet.Servlet.class, servlet, new Hashtable<>(Map.of("alias", "/" + name))));
            // Managed services get their configuration under their PID, which is their bean name.
            context.getBeansOfType(ManagedService.class).forEach((pid, service) -> framework.getBundleContext()
                    .registerService(ManagedService.class, service, new Hashtable<>(Map.of(Constants.SERVICE_PID, pid))));
            context.getBeansOfType(ModuleChoiceListRenderer.class).values().forEach(renderer ->
                    ChoiceListRendererService.getInstance().getRenderers().put(renderer.getKey(), renderer));
            context.getBeansOfType(Action.class).values().forEach(action -> register(action, action.getName()));
            filters.addAll(context.getBeansOfType(AbstractFilter.class).values());
            for (JobDetail job : context.getBeansOfType(JobDetail.class).values()) {
                schedulerService.getScheduler().addJob(job, true);
            }
            for (Trigger trigger : context.getBeansOfType(Trigger.class).values()) {
                schedulerService.getScheduler().scheduleJob(trigger);
            }
            // A servlet that can also serve as a filter (a JAX-RS servlet container) is served as a servlet only.
            context.getBeansOfType(javax.servlet.Filter.class).values().stream()
                    .filter(filter -> !(filter instanceof javax.servlet.Servlet)).forEach(servletFilters::add);
            moduleContexts.add(context);
            context.getBeansOfType(BackgroundAction.class).values().forEach(ActionJob::registerAction);
            for (DefaultEventListener listener : context.getBeansOfType(DefaultEventListener.class).values()) {
                JCRObservationManager.addEventListener(listener);
            }
            logger.info("Module {} started", module);
            started.add(module);
        }
        for (Bundle bundle : new ArrayList<>(laterBundles)) {
            startLater(bundle);
        }
        // As on the platform, every started module is installed on the system site.
        for (String workspace : List.of("default", "live")) {
            JCRTemplate.getInstance().doExecuteWithSystemSession(null, workspace, session -> {
                session.getNode(JCRContentUtils.getSystemSitePath())
                        .setProperty("j:installedModules", started.toArray(new String[0]));
                session.save();
                return null;
            });
        }
    }

    private void register(Action action, String name) {
        action.setName(name);
        actions.put(name, action);
    }

    private void serve(int port) throws Exception {
        server = new Server(new InetSocketAddress(settings.getProperty("http.host"), port));
        ServletContextHandler context = web;
        context.addFilter(new FilterHolder(new HostFilters(servletFilters, framework.getBundleContext(),
                settings.getProperty(HostFilters.STORE))), "/*", EnumSet.of(DispatcherType.REQUEST));
        BundleContext bundles = framework.getBundleContext();
        ServletHolder servlet = new ServletHolder(new PlatformServlet(actions, new GraphQLEndpoint(bundles),
                new ModuleServlets(bundles, context.getServletContext())));
        UrlRewriteService rewriting = (UrlRewriteService) SpringContextSingleton.getBean("UrlRewriteService");
        context.addFilter(new FilterHolder(new Filter() {
            @Override
            public void init(FilterConfig config) {
            }

            @Override
            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                    throws IOException, ServletException {
                if (!rewriting.rewriteInbound((HttpServletRequest) request, (HttpServletResponse) response, chain)) {
                    chain.doFilter(request, response);
                }
            }

            @Override
            public void destroy() {
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(servlet, "/cms/render/*");
        context.addServlet(servlet, "/files/*");
        context.addServlet(servlet, "/modules/*");
        server.setHandler(context);
        server.start();
    }

    /** Stops serving, then the modules (they keep what they must across a restart) and the repository. */
    public void stop() {
        try {
            server.stop();
            for (GenericXmlApplicationContext context : moduleContexts) {
                context.close();
            }
            framework.stop();
            framework.waitForStop(30000);
        } catch (Exception e) {
            logger.error("Stopping failed", e);
        }
        if (cluster != null) {
            cluster.stop();
        }
        repository.shutdown();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** The modules whose Spring context did not start, with the reason. */
    public Map<String, Throwable> getFailedModules() {
        return failedModules;
    }

    public String getSetting(String key) {
        return settings.getProperty(key);
    }
}

/*
 * Loads, reloads, starts and stops ManageableThread instances described by *.thread dictionary
 * files, and also hosts Jetty web servers, manageable beans and cron-driven scheduled tasks stored
 * in the database. threadStarted calls init, which builds the source class manager and the web
 * servers, blocks until the global config reports Installed=true, and then registers the beans.
 * Each call to work is one management pass: it rescans the config files and class sources, lets
 * the beans manage, fires due thread schedules and cron schedules, and then sleeps on
 * threadConfigFolder's monitor. That folder object is both a lock and a wake-up signal, since
 * notifyAllRelatedThread notifies it to cut the sleep short. State changes are pushed into a
 * bounded broadcast queue that readers poll through dequeueBroadcastPackage, and actions and
 * alerts are appended to log files that FileUtil.backup rotates by size.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.Dictionary;
import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.sql.SqlClause;
import com.tellelor.util.Crypto;
import com.tellelor.util.DateUtil;
import com.tellelor.util.FileUtil;
import com.tellelor.util.Global;
import com.tellelor.util.Log;
import com.tellelor.util.StreamUtil;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.util.StringUtil;
import com.tellelor.util.UrlUtil;
import com.tellelor.util.WildcardFileFilter;
import com.tellelor.wak.WakConfig;
import com.tellelor.wak.html.CssInliner;
import com.tellelor.wak.mgr.AuthenticatorManager;
import com.tellelor.wak.mgr.DataSourceManager;
import com.tellelor.wak.mgr.Mailer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.mail.Session;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.mvel2.templates.TemplateCompiler;
import org.mvel2.templates.TemplateRuntime;
import org.quartz.CronExpression;

/**
 * The instance last passed through init is exposed by getInstance; local scheduled tasks use it to
 * find the HTTP port.
 */
public class ThreadManager extends AbstractThread {

    private static final Logger logger = Log.getLogger();

    /**
     * Key under which createContext stores this manager in every web application's servlet
     * context, so servlets can reach it.
     */
    public static final String CONTEXT_ATTRIBUTE_NAME = "$ThreadManager$";

    /**
     * Config files matching this pattern in threadConfigFolder each describe one thread; the file
     * name up to its last dot becomes the thread id.
     */
    public static final String THREAD_CONFIG_WILDCARD = "*.thread";

    /**
     * Loaded threads in display order, guarded by synchronizing on the list itself; addThread may
     * put a reloaded thread back at its remembered position.
     */
    private final List<ManageableThread> threadList = new LinkedList<>();

    /**
     * Last-modified time of each config file already processed. A file is only reparsed when its
     * time differs from this value, so removing an entry forces the file to be handled again on
     * the next pass. getManagedConfigFiles returns this map's live key set.
     */
    private final Map<File, Long> threadFilesLastModified = new HashMap<>();

    /**
     * Per class name, the source's last-modified time recorded when findClass loaded it;
     * manageFileThread compares it with the current time to detect an edited class.
     */
    private final Map<String, Long> sourcesLastModified = new HashMap<>();

    /**
     * Position in threadList of a thread unloaded for reloading; addThread consumes it so the
     * reloaded thread keeps its place.
     */
    private final Map<File, Integer> threadFilesLastIndex = new HashMap<>();
    /**
     * Remembers the status of a started thread whose source class changed, so loadThread can
     * restore it. A thread is restarted unless the saved status was THREAD_STOPPED.
     */
    private final Map<File, Integer> threadFilesLastStatus = new HashMap<>();

    /**
     * Created in init; findClass looks here first and falls back to the classpath.
     */
    private SourceClassManager sourceManager;

    /**
     * Stays null until createWebServer finds a WebServer node; it is replaced, not appended to, on
     * each rebuild.
     */
    private List<Server> servers;

    /**
     * Size limit passed to FileUtil.backup for both logs: 4 * 1024 * 1024 = 4194304 bytes.
     */
    protected int maxLogFileSize = 4 * 1024 * 1024;
    /**
     * Number of bytes from the end of the action log that getActionLogContent returns: 16 * 1024 =
     * 16384.
     */
    protected int maxLogContentSize = 16 * 1024;

    protected final DictionaryNode config;

    /**
     * Besides naming the folder, this object is the monitor that work and the shutdown hooks wait
     * on and that notifyAllRelatedThread notifies.
     */
    protected final File threadConfigFolder;

    protected final File actionLogFile;

    protected final File alertLogFile;

    /**
     * The symbol used to separate records in alert log file.
     */
    protected byte[] eorSymbol = "\n".getBytes();

    /**
     * The symbol used to separate elements inside record.
     */
    protected byte[] eofSymbol = "\t".getBytes();

    /**
     * The last time an alert log was made.
     */
    protected long[] lastAlertTime = new long[10];

    /**
     * Cron schedules from the SCHEDULE table keyed by id, reloaded at most every 30 seconds and
     * guarded by its own monitor in work.
     */
    private final Map<Integer, Schedule> scheduleById = new HashMap<>();
    /**
     * Starting at 0 makes the first loadSchedules call query the database at once.
     */
    private long nextScheduleCheckTime = 0;

    /**
     * Start time of the previous pass; schedules due in the window after it and up to the current
     * pass are fired.
     */
    private long lastWorkingTime = System.currentTimeMillis();

    /**
     * Threads currently running. Membership changes only through addStartedThread and
     * removeStartedThread, which call the thread's lifecycle hooks only when the set actually
     * changes.
     */
    private final Set<ManageableThread> startedThreads = new HashSet<>();

    /**
     * At most one command worker per thread id, guarded by synchronizing on the map; the map is
     * also handed to each worker it holds.
     */
    private final Map<String, CommandProcessorWorker> commandProcessorMap = new HashMap<>();

    /**
     * Worker count for the per-pass scheduled task pool; the constructor's fallback is 3.
     */
    private int scheduledTaskThreadPoolSize;
    /**
     * Read timeout in milliseconds for fetching a scheduled task's URL; the fallback is 30 * 60 *
     * 1000 = 1800000 (30 minutes).
     */
    private int scheduledTaskTimeout;

    /**
     * A LinkedHashMap keeps registration order, which is the order of the ManageableBeans
     * children, so manage and destroy visit beans in that order.
     */
    private final Map<String, ManageableBean> manageableBeanByName = new LinkedHashMap<>();

    /**
     * The first module check in manageFileThread falls at a random moment within the first hour;
     * after that it runs hourly.
     */
    private long nextGenericCheckTime = System.currentTimeMillis() + (long) (Math.random() * 60 * 60 * 1000);

    /**
     * Built lazily by getCipher and reused afterwards.
     */
    private Cipher cipher;

    /**
     * Ports recorded by createConnector; with several connectors of one kind the last one created
     * wins. A null HTTP port makes local scheduled tasks fail.
     */
    private Integer localHttpPort;
    private Integer localHttpsPort;

    /**
     * When null or empty, the hourly module check in manageFileThread is skipped.
     */
    protected String moduleName;

    /**
     * Id given to the next broadcast package; it restarts at 0 if incrementing overflows.
     */
    private long broadcastPackageIdSequence = 0L;

    /**
     * Broadcast packages with the newest at the head and ids falling toward the tail; broadcast
     * caps the queue at 301 entries.
     */
    private final LinkedList<BroadcastPackage> broadcastPackageQueue = new LinkedList<>();

    /**
     * Read by main after run returns to pick the exit code.
     */
    private boolean restartFlag = false;
    /**
     * Set by requestRestartWebServer and acted on during the next work pass.
     */
    private boolean restartWebServerFlag = false;

    public final ConcurrentHashMap<String, Object> context = new ConcurrentHashMap<>();

    /**
     * Null until init runs.
     */
    private static ThreadManager instance;


    /**
     * Resolves the action log, alert log and thread config folder with fallbacks, creating missing
     * folders, and throws if a folder cannot be created or if a log's parent path is a file. The
     * final fields are assigned only after every check passes.
     */
    public ThreadManager(DictionaryNode configuration) throws Exception {
        super();
        this.config = configuration;

        logger.info("Start preparing action log file");
        String fileName = configuration.getString("ActionLog");
        if (fileName == null || fileName.length() == 0) {
            fileName = "log/general/action.log";
        }
        final File actionLog = new File(fileName);
        // A bare file name such as "action.log" has no parent, so no folder is created and the log
        // lands in the working directory.
        if (actionLog.getParentFile() != null && !actionLog.getParentFile().exists() && !actionLog.getParentFile().mkdirs()) {
            throw new Exception("Could not create action log directory");
        }
        // Reached when the parent already exists: if it is a regular file, the log could never be
        // opened, so construction fails here.
        if (actionLog.getParentFile() != null && actionLog.getParentFile().isFile()) {
            throw new Exception("Action log directory is a file");
        }
        logger.info("Preparing action log file completed");

        logger.info("Start preparing alert log file");
        fileName = configuration.getString("AlertLog");
        if (fileName == null || fileName.length() == 0) {
            fileName = "log/general/alert.log";
        }
        final File alertLog = new File(fileName);
        if (alertLog.getParentFile() != null && !alertLog.getParentFile().exists() && !alertLog.getParentFile().mkdirs()) {
            throw new Exception("Could not create alert log directory");
        }
        if (alertLog.getParentFile() != null && alertLog.getParentFile().isFile()) {
            throw new Exception("Alert log directory is a file");
        }
        logger.info("Preparing alert log file completed");

        logger.info("Start determining config folder");
        fileName = configuration.getString("ThreadConfigFolder");
        if (fileName == null || fileName.length() == 0) {
            fileName = "conf/thread";
        }
        // Unlike the logs, this path is itself a folder and is created directly.
        final File configFolder = new File(fileName);
        if (!configFolder.exists() && !configFolder.mkdirs()) {
            throw new Exception("Could not create thread config directory " + configFolder);
        }
        logger.info("Determining config folder completed");

        // A value that is not a number makes Integer.valueOf throw NumberFormatException and
        // aborts construction.
        this.scheduledTaskThreadPoolSize = Integer.valueOf(StringUtil.nvlEx(configuration.getString("ScheduledTask.ThreadPoolSize"), "3"));
        this.scheduledTaskTimeout = Integer.valueOf(StringUtil.nvlEx(configuration.getString("ScheduledTask.Timeout"), String.valueOf(30 * 60 * 1000)));

        this.threadConfigFolder = configFolder;
        this.actionLogFile = actionLog;
        this.alertLogFile = alertLog;
    }

    /**
     * Each thread id has at most one worker in the map at a time, and later commands for that id
     * are handed to the existing worker. The map lock ensures that two callers cannot create two
     * workers for one id.
     */
    public void addCommand(String threadId, int commandType) {
        synchronized (commandProcessorMap) {
            CommandProcessorWorker worker = commandProcessorMap.get(threadId);
            if (worker == null) {
                worker = new CommandProcessorWorker(threadId, this, commandProcessorMap);
                commandProcessorMap.put(threadId, worker);
                // Queued before the worker starts, which would otherwise find an empty queue and
                // end.
                worker.addCommand(commandType);
                worker.start();
            } else {
                worker.addCommand(commandType);
            }
        }
    }

    /**
     * A second registration under the same id throws, and the first bean stays in place.
     */
    public void addManageableBean(String beanId, ManageableBean bean) throws Exception {
        synchronized (manageableBeanByName) {
            if (manageableBeanByName.containsKey(beanId)) {
                throw new Exception("ManageableBean " + beanId + " already registered");
            }
            manageableBeanByName.put(beanId, bean);
        }
    }

    public ManageableBean getManageableBean(String beanId) {
        synchronized (manageableBeanByName) {
            return manageableBeanByName.get(beanId);
        }
    }

    /**
     * Returns the first registered bean, in registration order, whose class is classType or a
     * subtype of it, or null when none matches.
     */
    public <T extends ManageableBean> T getManageableBean(Class<T> classType) {
        synchronized (manageableBeanByName) {
            for (ManageableBean bean : manageableBeanByName.values()) {
                if (classType.isAssignableFrom(bean.getClass())) {
                    // The isAssignableFrom test just above guarantees this unchecked cast holds.
                    return (T) bean;
                }
            }
            return null;
        }
    }

    /**
     * Initializes thread manager
     *
     * @throws Exception If error occurs
     */
    public void init() throws Exception {
        // Published first, so getInstance returns this manager to anything that runs from this
        // point on.
        ThreadManager.instance = this;

        String sourceFolder = this.getConfig().getString("SourceFolder");
        if (sourceFolder == null || sourceFolder.isEmpty()) {
            sourceFolder = "source";
        }

        // The folder must exist before SourceClassManager is given it.
        FileUtil.forceFolderExist(sourceFolder);
        sourceManager = new SourceClassManager(sourceFolder);

        logger.log(Level.INFO, "Source folder: {0}", sourceFolder);

        logger.info("Start creating web server");
        // Servers start before the install wait below, so they keep serving requests while that
        // loop blocks.
        createWebServer();
        logger.info("Creating web server completed");

        String installStatus;
        // Polls the global config once a minute until Installed equals "true" in any letter case.
        // A read that throws is printed and counts as not installed, and a notify on this object
        // ends the wait early.
        while (true) {
            installStatus = null;

            try {
                installStatus = WakConfig.getInstance().getConfig().getString("Installed");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (installStatus != null && installStatus.equalsIgnoreCase("true")) {
                break;
            }

            synchronized (this) {
                this.wait(60000);
            }
        }

        // Each child's node name is the bean id and its value is the class name, resolved through
        // newInstance so it may come from the source folder. A bean is initialized before it is
        // registered, so a duplicate id throws after that bean's init has already run, and init
        // stops there.
        final DictionaryNode manageableBeans = config.getChild("ManageableBeans");
        if (manageableBeans != null && !manageableBeans.getChildList().isEmpty()) {
            for (DictionaryNode manageableBean : manageableBeans.getChildList()) {
                final String beanId = manageableBean.getNodeName();
                logger.log(Level.INFO, "Start loading manageable bean {0}", beanId);
                final ManageableBean bean = newInstance(manageableBean.getValue(), ManageableBean.class);
                bean.init(this, manageableBean);
                addManageableBean(beanId, bean);
                logger.log(Level.INFO, "Loaded manageable bean {0}", beanId);
            }
        } else {
            logger.info("No manageable bean registered");
        }
    }

    /**
     * Builds one Server per child of the WebServer node and drops any child for which createServer
     * returns null. Old servers are not stopped here; the restart path in work stops them before
     * calling this. If the node is missing, the method returns before the restart flag is cleared.
     */
    public void createWebServer() throws Exception {
        DictionaryNode serverListNode = this.getConfig().getChild("WebServer");
        if (serverListNode == null || serverListNode.isEmpty()) {
            logger.warning("Node WebServer is not declared in wak.dic => ThreadManager will be initialized without web interface.");
            return;
        }
        this.servers = new LinkedList<>();
        for (DictionaryNode serverNode : serverListNode.getChildList()) {
            Server server = this.createServer(serverNode);
            if (server != null) {
                this.servers.add(server);
            }
        }
        this.restartWebServerFlag = false;
    }

    /**
     * Returns null unless both Connector and Context children exist. The ThreadPool node is
     * optional; without it Jetty's default pool is used. The server is started before it is
     * returned, so a port that cannot be bound throws here.
     */
    protected Server createServer(DictionaryNode serverNode) throws Exception {
        DictionaryNode connectorListNode = serverNode.getChild("Connector");
        if (connectorListNode == null || connectorListNode.isEmpty()) {
            logger.warning("Node WebServer in wak.dic does not declare any connector (in connector node) => ThreadManager will be initialized without web interface.");
            return null;
        }

        DictionaryNode contextListNode = serverNode.getChild("Context");
        if (contextListNode == null || contextListNode.isEmpty()) {
            logger.warning("Node WebServer in wak.dic does not declare any context (in context node) => ThreadManager will be initialized without web interface.");
            return null;
        }

        DictionaryNode threadPoolNode = serverNode.getChild("ThreadPool");
        Server server;
        if (threadPoolNode != null && !threadPoolNode.isEmpty()) {
            // The arguments are maximum threads, minimum threads, idle timeout in milliseconds and
            // a bounded job queue, with fallbacks of 200, 10, 60000 and 1024.
            QueuedThreadPool threadPool = new QueuedThreadPool(
                    Integer.valueOf(StringUtil.nvlEx(threadPoolNode.getStringIgnoreCase("MaxSize"), "200")),
                    Integer.valueOf(StringUtil.nvlEx(threadPoolNode.getStringIgnoreCase("MinSize"), "10")),
                    Integer.valueOf(StringUtil.nvlEx(threadPoolNode.getStringIgnoreCase("IdleTimeout"), "60000")),
                    new ArrayBlockingQueue<>(Integer.valueOf(StringUtil.nvlEx(threadPoolNode.getStringIgnoreCase("QueueSize"), "1024")))
            );
            server = new Server(threadPool);
        } else {
            server = new Server();
        }

        // Inserting AnnotationConfiguration ahead of JettyWebXmlConfiguration makes Jetty scan web
        // applications for servlet annotations.
        Configuration.ClassList classlist = Configuration.ClassList.setServerDefault(server);
        classlist.addBefore(
                "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");

        List<Connector> connectors = new ArrayList<>();
        for (DictionaryNode connector : connectorListNode.getChildList()) {
            connectors.add(createConnector(server, connector));
        }
        server.setConnectors(connectors.toArray(new Connector[connectors.size()]));

        // A HandlerList tries the contexts in config order and stops at the first one that handles
        // the request.
        HandlerList handlerList = new HandlerList();
        for (DictionaryNode context : contextListNode.getChildList()) {
            handlerList.addHandler(createContext(context, this));
        }

        // The gzip handler wraps every context so compression applies to all responses of this
        // server.
        GzipHandler gzHandler = new GzipHandler();
        gzHandler.setHandler(handlerList);

        server.setHandler(gzHandler);

        // Limits each request to 4096 form parameters.
        server.setAttribute("org.eclipse.jetty.server.Request.maxFormKeys", 4096);
        server.start();

        return server;
    }

    /**
     * The node name selects the protocol ("https" in any case gives TLS, anything else plain HTTP)
     * and the node value is the port. ConfidentialPort and MaxIdleTime have no fallback, so
     * leaving either out makes Integer.valueOf throw.
     */
    private Connector createConnector(Server server, DictionaryNode connector) {
        HttpConfiguration configurationHttp = new HttpConfiguration();
        // Leaves the Jetty version out of the Server response header.
        configurationHttp.setSendServerVersion(false);
        // The secure scheme and port tell Jetty where to redirect requests that need a
        // confidential connection.
        configurationHttp.setSecureScheme("https");
        configurationHttp.setSecurePort(Integer.valueOf(connector.getStringIgnoreCase("ConfidentialPort")));
        configurationHttp.setOutputBufferSize(Integer.valueOf(StringUtil.nvlEx(connector.getStringIgnoreCase("BufferSize"), "32768")));

        String protocol = connector.getNodeName();
        int port = Integer.valueOf(connector.getValue());

        // A value of -1 lets Jetty choose the acceptor and selector counts itself.
        int acceptorCount = Integer.valueOf(StringUtil.nvlEx(connector.getStringIgnoreCase("Acceptors"), "-1"));
        int selectorCount = Integer.valueOf(StringUtil.nvlEx(connector.getStringIgnoreCase("Selectors"), "-1"));

        ServerConnector result;
        if (protocol.equalsIgnoreCase("https")) {
            // A copy of the HTTP settings plus SecureRequestCustomizer, which marks requests as
            // secure and attaches the TLS session details.
            HttpConfiguration httpsConfiguration = new HttpConfiguration(configurationHttp);
            httpsConfiguration.addCustomizer(new SecureRequestCustomizer());

            HttpConnectionFactory http1ConnectionFactory = new HttpConnectionFactory(httpsConfiguration);

            SslContextFactory sslContextFactory = new SslContextFactory();
            sslContextFactory.setKeyStorePath(connector.getStringIgnoreCase("KeyStorePath"));
            sslContextFactory.setKeyStorePassword(connector.getStringIgnoreCase("KeyStorePassword"));

            // TLS is decrypted first, then the bytes are handed to the HTTP/1.1 factory named by
            // its protocol string.
            SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(sslContextFactory, http1ConnectionFactory.getProtocol());

            result = new ServerConnector(server, acceptorCount, selectorCount, sslConnectionFactory, http1ConnectionFactory);
            localHttpsPort = port;
        } else {
            result = new ServerConnector(server, acceptorCount, selectorCount, new HttpConnectionFactory(configurationHttp));
            localHttpPort = port;
        }

        result.setPort(port);
        result.setIdleTimeout(Integer.valueOf(connector.getStringIgnoreCase("MaxIdleTime")));

        return result;
    }

    /**
     * The node name becomes the context path and the node value becomes the folder that is served.
     */
    private static WebAppContext createContext(DictionaryNode context, ThreadManager manager) throws Exception {
        WebAppContext webAppContext = new WebAppContext();
        // Turns off directory listings when a folder without an index file is requested.
        webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
        webAppContext.setContextPath(context.getNodeName());

        File workFolder = new File("work");
        workFolder.mkdirs();
        // Jetty's temporary files go under ./work and are kept across restarts instead of being
        // deleted.
        webAppContext.setAttribute("org.eclipse.jetty.webapp.basetempdir", workFolder.getAbsolutePath());
        webAppContext.setPersistTempDirectory(true);

        webAppContext.setResourceBase(context.getValue());
        // Restricts the context to the listed host names.
        webAppContext.setVirtualHosts(StringUtil.toStringArray(context.getStringIgnoreCase("VirtualHosts")));
        // An alias (a link, or another name of a file) is served only when its real file lies in
        // the context's folder.
        String base = new File(context.getValue()).getCanonicalPath() + File.separator;
        // Drops Jetty's built-in alias checks, so only the check below decides.
        webAppContext.clearAliasChecks();
        webAppContext.addAliasCheck((path, resource) -> {
            try {
                // A resource with no backing file is refused. The separator at the end of base
                // stops a sibling such as "/srv/web2" from matching a base of "/srv/web".
                return resource.getFile() != null && resource.getFile().getCanonicalPath().startsWith(base);
            } catch (IOException ex) {
                return false;
            }
        });
        // Lets servlets look up this manager under CONTEXT_ATTRIBUTE_NAME.
        webAppContext.getServletContext().setAttribute(ThreadManager.CONTEXT_ATTRIBUTE_NAME, manager);

        // do not encode url
        webAppContext.getSessionHandler().getSessionManager().setSessionIdPathParameterName(null);

        return webAppContext;
    }

    /**
     * Manages threads and performs other actions.
     */
    public void work() {
        // A change to the thread folder shortens the closing wait from 10 seconds to 1 second, so
        // follow-up actions such as reloading a stopped thread happen sooner.
        boolean threadFolderChanged = false;
        try {
            // The file scan runs while holding the folder monitor; an exception is printed and the
            // rest of the pass still runs.
            synchronized (threadConfigFolder) {
                threadFolderChanged = threadFolderChanged || this.manageFileThread();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Hook for subclasses; it returns false in this class.
            threadFolderChanged = this.manageCustomThread() || threadFolderChanged;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Collection<ManageableBean> beans;
        synchronized (manageableBeanByName) {
            beans = manageableBeanByName.values();
        }
        // A bean whose manage throws is printed and skipped, and the remaining beans still run.
        for (ManageableBean bean : beans) {
            try {
                bean.manage();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (this.restartWebServerFlag == true) {
            // one restart per request, however long it takes or if it fails
            this.restartWebServerFlag = false;
            // The restart runs on its own thread so that this pass is not held up. It stops every
            // server, waits for all of them, and then rebuilds them from config.
            new Thread(() -> {
                try {
                    if (servers != null) {
                        for (Server server : servers) {
                            server.stop();
                        }
                        for (Server server : servers) {
                            server.join();
                        }
                    }
                    createWebServer();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }).start();
        }

        // One instant is shared by the thread schedules and the cron window, so both use the same
        // boundary.
        long timeNow = System.currentTimeMillis();

        // Earliest next run time reported by the started threads; it stays Long.MAX_VALUE when no
        // thread is running.
        long nextTime = Long.MAX_VALUE;
        long runTime;

        synchronized (startedThreads) {
            for (ManageableThread thread : startedThreads) {
                runTime = thread.runBySchedule(lastWorkingTime, timeNow);
                if (runTime < nextTime) {
                    nextTime = runTime;
                }
            }
        }

        // A new fixed pool is made on every pass. shutdown below accepts no more tasks but lets
        // submitted ones finish, and work does not wait for them.
        ExecutorService executor = Executors.newFixedThreadPool(this.scheduledTaskThreadPoolSize);
        synchronized (scheduleById) {
            this.loadSchedules();
            for (Schedule schedule : scheduleById.values()) {
                // Fires a schedule only when its time lies after the previous pass and at or
                // before now. Example: previous pass at 10:00:00, now 10:00:10, due 10:00:05 gives
                // a run. A time already before the previous pass is moved forward without running.
                if (schedule.nextExecutionTime > lastWorkingTime && schedule.nextExecutionTime <= timeNow) {
                    // The next time is set before the task is submitted, so the same occurrence
                    // cannot fire again on a later pass.
                    schedule.nextExecutionTime = schedule.cron.getNextValidTimeAfter(new Date(timeNow)).getTime();
                    this.processScheduledTask(executor, schedule.id);
                } else if (schedule.nextExecutionTime < lastWorkingTime) {
                    schedule.nextExecutionTime = schedule.cron.getNextValidTimeAfter(new Date(timeNow)).getTime();
                }
            }
        }
        executor.shutdown();

        // The next pass's window starts exactly where this one ended.
        lastWorkingTime = timeNow;

        synchronized (threadConfigFolder) {
            try {
                // Waits until the earliest thread is due, but no longer than 1 second after a
                // folder change or 10 seconds otherwise, and not at all if a thread is already
                // due. Example: due in 3000 ms and no change gives wait(3000).
                // notifyAllRelatedThread ends the wait early.
                runTime = nextTime - System.currentTimeMillis();
                if (runTime > 0) {
                    threadConfigFolder.wait(Math.min(runTime, threadFolderChanged ? 1000 : 10000));
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the schedules at most once every 30 seconds; the caller holds the scheduleById
     * lock. A row whose cron text is unchanged keeps its Schedule object and thus its pending
     * time, and a row whose expression fails to parse is printed and dropped. If the query itself
     * fails, the old map stays and nextScheduleCheckTime is left as it was, so the next pass
     * retries.
     */
    private void loadSchedules() {
        long timeNow = System.currentTimeMillis();
        if (timeNow < nextScheduleCheckTime) {
            return;
        }
        try (
                Connection connection = DataSourceManager.getInstance().getDataSource().getConnection();
                PreparedStatement pstmt = connection.prepareStatement("SELECT SCHEDULE_ID,DATA FROM SCHEDULE");
                ResultSet rs = pstmt.executeQuery();) {
            Schedule schedule;
            Map<Integer, Schedule> scheduleMap = new HashMap<>();
            int scheduleId;
            String data;
            while (rs.next()) {
                try {
                    scheduleId = rs.getInt(1);
                    data = rs.getString(2);

                    schedule = this.scheduleById.get(scheduleId);
                    // Compares the stored cron text with the current one; only a new or changed
                    // expression gets a fresh next time.
                    if (schedule == null || !schedule.cron.getCronExpression().equals(data)) {
                        if (schedule == null) {
                            schedule = new Schedule();
                            schedule.id = scheduleId;
                        }

                        schedule.cron = new CronExpression(data);
                        schedule.nextExecutionTime = schedule.cron.getNextValidTimeAfter(new Date(timeNow)).getTime();
                    }
                    scheduleMap.put(scheduleId, schedule);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The map is swapped only after all rows are read, so schedules deleted from the table
            // disappear and a failed query leaves the old set in place.
            scheduleById.clear();
            scheduleById.putAll(scheduleMap);
            nextScheduleCheckTime = timeNow + 30000;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the active tasks of one schedule, binding its id to the single placeholder in the
     * condition.
     */
    public void processScheduledTask(ExecutorService executor, int scheduleId) {
        Log.info("Start processing task of schedule " + scheduleId + ".");
        try {
            List<Object> paramList = new LinkedList<>();
            paramList.add(scheduleId);
            this.processScheduledTask(executor, "SCHEDULE_ID=?", paramList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.info("Processing task of schedule " + scheduleId + " completed.");
    }

    /**
     * Selects tasks with STATUS=1 that also meet conditionClause, whose placeholders are bound
     * from paramList in order. For each task it gathers recipients from NOTIFY_EMAIL, from the
     * users listed in NOTIFY_USER and from the members of the groups in NOTIFY_GROUP, then submits
     * the task to the executor.
     */
    public void processScheduledTask(ExecutorService executor, String conditionClause, List<Object> paramList) throws Exception {
        try (
                Connection connection = DataSourceManager.getInstance().getDataSource().getConnection();
                PreparedStatement pstmt = new SqlClause("SELECT TASK_ID,URL,LOCAL,USER_ID,NOTIFY_SUBJECT,NOTIFY_HEADER,NOTIFY_FOOTER,NOTIFY_GROUP,NOTIFY_USER,NOTIFY_EMAIL FROM SCHEDULED_TASK WHERE STATUS=1 AND " + conditionClause, paramList).createPreparedStatement(connection);
                ResultSet rs = pstmt.executeQuery();) {
            long taskId;
            String url;
            boolean local;
            int userId;
            String notifySubject;
            String notifyHeader;
            String notifyFooter;
            String notifyGroup;
            String notifyUser;
            String notifyEmail;
            Set<String> emailSet;
            while (rs.next()) {
                taskId = rs.getLong(1);
                url = rs.getString(2);
                local = rs.getInt(3) == 1;
                userId = rs.getInt(4);
                notifySubject = rs.getString(5);
                notifyHeader = rs.getString(6);
                notifyFooter = rs.getString(7);
                notifyGroup = rs.getString(8);
                notifyUser = rs.getString(9);
                notifyEmail = rs.getString(10);

                // A LinkedHashSet drops duplicate addresses and keeps the first-seen order.
                emailSet = new LinkedHashSet<>();
                if (notifyEmail != null) {
                    emailSet.addAll(StringUtil.toStringVector(notifyEmail));
                }

                if (notifyUser != null && !notifyUser.isEmpty()) {
                    SqlClause sqlClause = new SqlClause("select email from adm_user where email is not null");
                    StringBuilder whereId = new StringBuilder();
                    List<Object> userIds = new LinkedList<>();
                    // Writes one placeholder per non-empty token. Example: tokens "5" and "7" give
                    // "?,?" and ids [5, 7], which are passed to SqlClause.append together with "
                    // and user_id in (" and ")".
                    for (String token : StringUtil.toStringVector(notifyUser)) {
                        if (token != null && !token.isEmpty()) {
                            if (whereId.length() > 0) {
                                whereId.append(',');
                            }
                            whereId.append('?');
                            userIds.add(token);
                        }
                    }
                    sqlClause.append(whereId.toString(), userIds, " and user_id in (", ")");
                    try (
                            PreparedStatement psSelectUser = sqlClause.createPreparedStatement(connection);
                            ResultSet rsSelectUser = psSelectUser.executeQuery();) {
                        while (rsSelectUser.next()) {
                            emailSet.add(rsSelectUser.getString(1));
                        }
                    }
                }
                if (notifyGroup != null && !notifyGroup.isEmpty()) {
                    SqlClause sqlClause = new SqlClause("select email from adm_user where email is not null");
                    StringBuilder whereId = new StringBuilder();
                    List<Object> groupIds = new LinkedList<>();
                    for (String token : StringUtil.toStringVector(notifyGroup)) {
                        if (token != null && !token.isEmpty()) {
                            if (whereId.length() > 0) {
                                whereId.append(',');
                            }
                            whereId.append('?');
                            groupIds.add(token);
                        }
                    }
                    sqlClause.append(whereId.toString(), groupIds, " and group_id in (", ")");
                    try (
                            PreparedStatement psSelectGroup = sqlClause.createPreparedStatement(connection);
                            ResultSet rsSelectGroup = psSelectGroup.executeQuery();) {
                        while (rsSelectGroup.next()) {
                            emailSet.add(rsSelectGroup.getString(1));
                        }
                    }
                }

                this.submitScheduledTask(executor, taskId, url, local, userId, notifySubject, notifyHeader, notifyFooter, emailSet);
            }
        }
    }

    /**
     * The task runs on a pool thread; processScheduledTask catches its own exceptions, so nothing
     * fails inside the executor unnoticed.
     */
    private void submitScheduledTask(ExecutorService executor, long taskId, String url, boolean local, int userId, String notifySubject, String notifyHeader, String notifyFooter, Set<String> emailSet) {
        executor.submit(() -> {
            this.processScheduledTask(taskId, url, local, userId, notifySubject, notifyHeader, notifyFooter, emailSet);
        });
    }

    /**
     * Fetches the task's URL, optionally mails the content, and records the run in SCHEDULED_TASK.
     * The stored status stays 9 if the fetch throws, is 8 if the fetch succeeded but templating or
     * mailing threw, and is 0 when everything succeeded.
     */
    public void processScheduledTask(long taskId, String url, boolean local, int userId, String notifySubject, String notifyHeader, String notifyFooter, Set<String> emailSet) {
        long timeStart = System.currentTimeMillis(), timeFinish = 0;
        String lastExeResult = null;
        int lastExeStatus = 9;
        try {
            Log.info("Start processing task " + taskId + ", url=" + url + ", local=" + local + ", userId=" + userId + ", emails=" + emailSet + ".");

            String content;

            // For a remote task the URL is fetched as given, with only the read timeout changed.
            if (!local) {
                URL urlObj = new URL(url);
                URLConnection urlConn = urlObj.openConnection();
                urlConn.setReadTimeout(this.scheduledTaskTimeout);
                content = UrlUtil.readUrlConnectionResponse(urlConn);
            } else {
                // A local task is sent to this process's own HTTP connector, so it fails when no
                // plain HTTP connector was configured.
                Integer port = ThreadManager.getInstance().getLocalHttpPort();
                if (port == null) {
                    throw new Exception("HttpPortNeeded");
                }

                int userToken = AuthenticatorManager.getInstance().generateUserToken(userId);

                if (url.indexOf('?') >= 0) {
                    url += "&";
                } else {
                    url += "?";
                }
                url += "wakToken=" + userToken;

                if (url.contains("features=")) {
                    url = StringUtil.replaceAll(url, "features=", "features=inlineCSS,");
                } else {
                    url += "&" + "features=inlineCSS";
                }

                // An https URL is rewritten to plain http on the local port. getRawQuery cannot be
                // null here because the token was just added as a query parameter.
                if (url.indexOf("https") == 0) {
                    URI uri = new URI(url);
                    url = "http://" + uri.getHost() + ":" + port + uri.getRawPath() + "?" + uri.getRawQuery();
                }

                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
                URL urlObj = new URL(url);
                URLConnection urlConn = urlObj.openConnection(proxy);
                urlConn.setReadTimeout(this.scheduledTaskTimeout);
                content = UrlUtil.readUrlConnectionResponse(urlConn);
            }

            // Marks the end of the fetch; any time spent mailing is not counted.
            timeFinish = System.currentTimeMillis();
            lastExeStatus = 8;

            // Header and footer are MVEL templates run with no variables, and the page is passed
            // through CssInliner. All recipients receive one message, joined into a single address
            // list.
            if (!emailSet.isEmpty()) {
                StringBuilder bodyBuilder = new StringBuilder();
                if (notifyHeader != null && !notifyHeader.isEmpty()) {
                    bodyBuilder.append(TemplateRuntime.execute(TemplateCompiler.compileTemplate(notifyHeader)));
                }
                bodyBuilder.append(new CssInliner().process(content));
                if (notifyFooter != null && !notifyFooter.isEmpty()) {
                    bodyBuilder.append(TemplateRuntime.execute(TemplateCompiler.compileTemplate(notifyFooter)));
                }

                String subject = notifySubject == null ? "" : (String) TemplateRuntime.execute(TemplateCompiler.compileTemplate(notifySubject));

                // prepare mail
                Session session = Mailer.createMailSession();
                Mailer.sendMessage(session, Mailer.createMailTransport(session), Mailer.getConfiguredSender(), StringUtil.join(emailSet), subject, bodyBuilder.toString(), "text/html; charset=UTF-8");
            }
            Log.info("Processing task " + taskId + " completed.");
            lastExeStatus = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            lastExeResult = ex.getMessage();
        }

        // When the fetch threw, the finish time is the moment the failure was caught.
        if (timeFinish == 0) {
            timeFinish = System.currentTimeMillis();
        }

        try (
                Connection connection = DataSourceManager.getInstance().getDataSource().getConnection();
                PreparedStatement pstmt = connection.prepareStatement("UPDATE SCHEDULED_TASK SET LAST_EXE_START=?,LAST_EXE_FINISH=?,LAST_EXE_STATUS=?,LAST_EXE_RESULT=? WHERE TASK_ID=?");) {
            // Error messages are cut to their first 1024 characters; on success the stored result
            // is null.
            if (lastExeResult != null && lastExeResult.length() > 1024) {
                lastExeResult = lastExeResult.substring(0, 1024);
            }

            pstmt.setTimestamp(1, new Timestamp(timeStart));
            pstmt.setTimestamp(2, new Timestamp(timeFinish));
            pstmt.setInt(3, lastExeStatus);
            pstmt.setString(4, lastExeResult);
            pstmt.setLong(5, taskId);
            pstmt.executeUpdate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void threadStarted() throws Exception {
        super.threadStarted();
        this.init();
        this.logAction("Thread manager started");
    }

    @Override
    public void threadFinished() throws Exception {
        this.close();
        super.threadFinished();
        this.logAction("Thread manager finished");
        synchronized (threadConfigFolder) {
            try {
                threadConfigFolder.wait(2000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void threadDestroyed() throws Exception {
        this.close();
        super.threadDestroyed();
        this.logAction("Thread manager destroyed");
        synchronized (threadConfigFolder) {
            try {
                threadConfigFolder.wait(2000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void notifyAllRelatedThread() {
        super.notifyAllRelatedThread();
        synchronized (threadConfigFolder) {
            threadConfigFolder.notifyAll();
        }
    }

    /**
     * Returning true from an override shortens the next wait in work to 1 second.
     */
    public boolean manageCustomThread() throws Exception {
        return false;
    }

    /**
     * Loads a JCEKS keystore from the classpath resource named by fileName, takes the private key
     * stored under that same name, and caches the RSA decryption cipher built from it.
     */
    protected Cipher getCipher() throws Exception {
        if (cipher == null) {
            String fileName = "ftl_global.store";

            KeyStore keystore = KeyStore.getInstance("JCEKS");
            InputStream in = null;
            try {
                in = this.getClass().getResourceAsStream("/" + fileName);
                keystore.load(in, fileName.toCharArray());
            } finally {
                StreamUtil.safeClose(in);
            }

            PrivateKey privkey = (PrivateKey) keystore.getKey(fileName, fileName.toCharArray());
            cipher = Crypto.createRSADecryptionCipher(privkey);
        }
        return cipher;
    }

    /**
     * Check whether there are changes in the configuration files
     * and the class files inside the folder
     */
    public boolean manageFileThread() throws Exception {
        // Stopped threads that must go are collected here and unloaded after the threadList lock
        // is released, because unloading waits for the thread and removeThread takes that lock
        // again.
        final List<ManageableThread> threadsToUnload = new ArrayList<>();
        int i, n;
        File file;
        boolean changed = false;

        // Hourly check on a background thread: it decrypts a file into a Dictionary and looks up
        // the node for moduleName. oops stops the manager if that node is missing, its ExpiredDate
        // is empty or not after now, its MACAddress list is empty, no local address is in that
        // list, or any step throws.
        if (this.getModuleName() != null && !this.getModuleName().isEmpty() && nextGenericCheckTime < System.currentTimeMillis()) {
            // The time is moved forward before the thread starts, so a slow check cannot start
            // again within the hour.
            nextGenericCheckTime = System.currentTimeMillis() + 60 * 60 * 1000;
            new Thread(() -> {
                try {
                    // The file name is assembled from the bytes of the string below at these index
                    // positions.
                    int[] checkIndex = new int[]{6, 19, 29, 14, 20, 29, 42, 12, 8, 28, 5};
                    byte[] checkByte = new byte[checkIndex.length];
                    byte[] classNameByte = "com.tellelor.ddtp.messaging.AbstractThreadManager".getBytes();
                    for (int k = 0; k < checkIndex.length; k++) {
                        checkByte[k] = classNameByte[checkIndex[k]];
                    }
                    // The file holds hex text, which is turned into bytes and decrypted with
                    // getCipher.
                    byte[] keyb = getCipher().doFinal(StringUtil.hexStringToByteArray(FileUtil.readFile(new String(checkByte))));
                    ByteArrayInputStream in = null;
                    try {
                        in = new ByteArrayInputStream(keyb);

                        Dictionary config = new Dictionary(in);
                        DictionaryNode moduleNode = config.getChildIgnoreCase(this.getModuleName());
                        if (moduleNode == null) {
                            this.oops(this.getModuleName());
                            return;
                        }

                        String expiredDate = moduleNode.getString("ExpiredDate");
                        // Parsed with the pattern yyyyMMdd; a date at or before the current moment
                        // counts as expired.
                        if (expiredDate == null || expiredDate.isEmpty() || DateUtil.toDate(expiredDate, "yyyyMMdd").compareTo(new Date()) <= 0) {
                            this.oops(moduleNode.getString("Message"));
                            return;
                        }

                        List<String> validMac = StringUtil.toStringVector(moduleNode.getString("MACAddress").toUpperCase());
                        if (validMac == null || validMac.isEmpty()) {
                            this.oops(moduleNode.getString("Message"));
                            return;
                        }

                        // getMacAddress returns every address in both colon and dash form, so the
                        // allowed list may use either separator.
                        List<String> macAddresses = getMacAddress();
                        for (String ma : macAddresses) {
                            if (validMac.indexOf(ma.trim()) >= 0) {
                                return;
                            }
                        }
                        System.out.println(macAddresses);
                        this.oops(moduleNode.getString("Message"));
                    } finally {
                        StreamUtil.safeClose(in);
                    }
                } catch (Exception ex) {
                    this.oops(ex.getMessage());
                }
            }).start();
        }

        // remove file to be managed that has been deleted
        Set<File> keySet = threadFilesLastModified.keySet();
        // Deleted files are collected first and removed afterwards, because removing keys while
        // iterating the key set would throw ConcurrentModificationException.
        final List<File> removeFileQueue = new ArrayList<>();
        for (File key : keySet) {
            if (!key.exists()) {
                removeFileQueue.add(key);
            }
        }
        for (File key : removeFileQueue) {
            threadFilesLastModified.remove(key);
        }

        // remove thread in memory which configuration file has been deleted
        // or its thread class file has been modified
        synchronized (threadList) {
            DictionaryNode config;
            // For each file-backed thread: a deleted config stops or unloads it; a changed config
            // refreshes it or, when its class changed, sends it for reloading; an unchanged config
            // whose class source was edited is also sent for reloading.
            for (ManageableThread thread : threadList) {
                // Only threads whose config is a Dictionary read from a file are tracked here;
                // other threads are left alone.
                if (!(thread.getConfig() instanceof Dictionary)) {
                    continue;
                }
                config = thread.getConfig();

                if (((Dictionary) config).getSourceFile() == null) {
                    continue;
                }
                // A running thread only receives THREAD_STOP now; once it has stopped, a later
                // pass finds it not started and unloads it.
                if (!((Dictionary) config).getSourceFile().exists()) {
                    if (this.isStarted(thread)) {
                        this.addCommand(thread.getThreadId(), ThreadConstant.THREAD_STOP);
                    } else {
                        threadsToUnload.add(thread);
                    }
                    changed = true;
                } else {
                    long lastModifiedDate = ((Dictionary) config).getSourceFile().lastModified();
                    Long recordedModifiedDate = threadFilesLastModified.get(((Dictionary) config).getSourceFile());
                    // The Long is unboxed, so this compares values, not references.
                    if (recordedModifiedDate == null || recordedModifiedDate != lastModifiedDate) {
                        thread.fillSchedule();
                        threadFilesLastModified.put(((Dictionary) config).getSourceFile(), lastModifiedDate);

                        // A new ClassName means a new instance is needed. A running thread is
                        // stopped and its time forgotten so the next pass handles it again; a
                        // stopped thread remembers its position and is unloaded, after which the
                        // load section below recreates it.
                        if (!config.getString("ClassName").equals(thread.getClassName())) {
                            if (this.isStarted(thread)) {
                                this.addCommand(thread.getThreadId(), ThreadConstant.THREAD_STOP);
                                threadFilesLastModified.remove(((Dictionary) config).getSourceFile());
                            } else {
                                threadFilesLastIndex.put(((Dictionary) config).getSourceFile(), threadList.indexOf(thread));
                                threadsToUnload.add(thread);
                            }
                            changed = true;
                            continue;
                        }

                        String startupType = config.getString("StartupType");

                        // A thread switched to disabled is stopped or unloaded; otherwise its
                        // startup type, schedule and name are updated in place, and a rename is
                        // broadcast.
                        if (startupType.equals(ThreadConstant.STARTUP_TYPE_DISABLED)) {
                            if (this.isStarted(thread)) {
                                this.addCommand(thread.getThreadId(), ThreadConstant.THREAD_STOP);
                                threadFilesLastModified.remove(((Dictionary) config).getSourceFile());
                            } else {
                                threadsToUnload.add(thread);
                            }
                        } else {
                            if (!startupType.equals(thread.getStartupType())) {
                                thread.setStartupType(startupType);
                            }
                            thread.fillSchedule();
                            String threadName = config.getString("ThreadName");
                            if (!threadName.equals(thread.getThreadName())) {
                                thread.setThreadName(threadName);
                                Map<String, Object> broadcastData = new HashMap<>();
                                broadcastData.put("id", thread.getThreadId());
                                broadcastData.put("name", threadName);
                                broadcastData.put("fnc", "renameThread");
                                this.broadcast(broadcastData);
                            }
                        }
                    } else {
                        // Config unchanged but class source edited. A running thread saves its
                        // status and is stopped; on a later pass it is no longer started, so it is
                        // unloaded and reloaded, and loadThread restores the saved status. The
                        // recorded time only advances when findClass loads the class again.
                        if (sourceManager.classExists(thread.getClassName())) {
                            long lastModified = sourceManager.getLastModified(thread.getClassName());
                            Long recordedLastModified = sourcesLastModified.get(thread.getClassName());

                            if (recordedLastModified == null || recordedLastModified != lastModified) {
                                if (this.isStarted(thread)) {
                                    threadFilesLastStatus.put(((Dictionary) config).getSourceFile(), thread.getStatus());
                                    this.addCommand(thread.getThreadId(), ThreadConstant.THREAD_STOP);
                                } else {
                                    threadFilesLastIndex.put(((Dictionary) config).getSourceFile(), threadList.indexOf(thread));
                                    threadsToUnload.add(thread);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
        }

        // Each unload is isolated, so one failure does not block the others.
        for (ManageableThread thread : threadsToUnload) {
            try {
                unloadThread((thread));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // load new thread
        final File[] files = threadConfigFolder.listFiles(new WildcardFileFilter(THREAD_CONFIG_WILDCARD, false));
        // sort files by name
        Arrays.sort(files, (o1, o2) -> o1.getName().compareTo(o2.getName()));

        // Rescans only when the tracked file count or the loaded thread count differs from the
        // number of files. Example: 3 files, 3 threads and 3 timestamps skip the loop. Disabled
        // files are tracked without a thread, so with any present the loop runs on every pass.
        if (threadFilesLastModified.size() != files.length || this.getThreadCount() != files.length) {
            for (n = 0, i = files.length; n < i; n++) {
                String fileName;
                file = files[n];

                // The thread id is the file name without its last extension, for example
                // "mailer.thread" gives "mailer".
                fileName = file.getName();
                int index = fileName.lastIndexOf('.');
                if (index >= 0) {
                    fileName = fileName.substring(0, index);
                }

                // Files whose recorded time is unchanged are skipped, so a disabled file recorded
                // below is not parsed again until it is modified.
                if (this.getThread(fileName) == null) {
                    Long lastModifiedDate = threadFilesLastModified.get(file);
                    if (lastModifiedDate == null || (lastModifiedDate != file.lastModified())) {
                        synchronized (this.getThreadConfigFolder()) {
                            Dictionary config = new Dictionary(file);

                            String threadName = config.getString("ThreadName");
                            String className = config.getString("ClassName");
                            String startupType = config.getString("StartupType");

                            if (!ThreadConstant.STARTUP_TYPE_DISABLED.equals(startupType)) {
                                try {
                                    // If loading fails, no time is recorded for the file, so it is
                                    // tried again on a later pass.
                                    this.loadThread(fileName, threadName, className, startupType, config);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                threadFilesLastModified.put(config.getSourceFile(), file.lastModified());
                            }
                        }
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Logs the message, raises the stop flag and wakes the waiting loops so the manager shuts
     * down.
     */
    private void oops(String pesan) {
        try {
            logger.info(pesan);
            turnOnStopFlag();
            notifyAllRelatedThread();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unload a thread from manager
     *
     * @param thread The thread to unload
     * @throws Exception
     */
    public void unloadThread(ManageableThread thread) throws Exception {
        thread.stop(120000, false);
        removeThread(thread);
        Map<String, Object> broadcastData = new HashMap<>();
        broadcastData.put("id", thread.getThreadId());
        broadcastData.put("fnc", "unloadThread");
        this.broadcast(broadcastData);

        logger.log(Level.INFO, "Thread ''{0}'' has been unloaded", thread.getThreadName());
    }

    /**
     * Creates new instance of a class
     *
     * @param <T>
     * @param className Full namespace of the class name
     * @param classType The expected class type
     * @return The instance of the class with specified type
     * @throws Exception
     */
    public <T> T newInstance(String className, Class<T> classType) throws Exception {
        return findClass(className, classType).newInstance();
    }

    public synchronized Class<ManageableThread> findManageableThreadClass(String className) throws Exception {
        return findClass(className, ManageableThread.class);
    }

    /**
     * Classes in the source folder take precedence over the classpath. Loading one records its
     * source time, which manageFileThread uses to detect later edits. Throws when the name is
     * empty or the class is not a classType.
     */
    public synchronized <T> Class<T> findClass(String className, Class<T> classType) throws Exception {
        if (className == null || className.isEmpty()) {
            throw new Exception("Class name to be instantiated should not be empty");
        }

        Class<?> clas;
        if (sourceManager.classExists(className)) {
            sourcesLastModified.put(className, sourceManager.getLastModified(className));
            clas = sourceManager.getClass(className);
        } else {
            clas = Class.forName(className);
        }
        if (!classType.isAssignableFrom(clas)) {
            throw new Exception("Class '" + className + "' should be an instanceof " + classType.getName());
        }
        return (Class<T>) clas;
    }

    /**
     * Loads a thread based on configuration. If thread is already loaded, null
     * will be returned;
     *
     * @param fileName The file name of its configuration file.
     * @param threadName The thread name
     * @param className The thread class name
     * @param startupType
     * @param config The configuration
     * @return The created ManageableThread instance
     * @throws Exception If error occur
     */
    public ManageableThread loadThread(String fileName, String threadName, String className, String startupType, DictionaryNode config) throws Exception {
        // Thread ids are unique, so a second load for the same file is ignored.
        if (this.getThread(fileName) != null) {
            return null;
        }

        final ManageableThread thread = this.newInstance(className, ManageableThread.class);
        thread.setManager(this);
        thread.setThreadId(fileName);
        thread.setThreadName(threadName);
        thread.setStartupType(startupType);
        thread.setConfig(config);
        // The thread is added before it starts, which restores its old list position and lets
        // getThread find it at once.
        this.addThread(thread);

        Integer lastStatus = null;
        DictionaryNode threadConfig = thread.getConfig();
        if (threadConfig instanceof Dictionary) {
            // A saved status is taken out of the map, so it applies to this one reload only.
            lastStatus = threadFilesLastStatus.remove(((Dictionary) threadConfig).getSourceFile());
        }

        // A saved status of THREAD_STOPPED leaves the thread stopped, while any other saved status
        // starts it whatever its startup type. Without a saved status, only the automatic startup
        // type starts it.
        if (lastStatus != null) {
            if (lastStatus != ThreadConstant.THREAD_STOPPED) {
                thread.start();
            }
        } else {
            if (startupType.equals(ThreadConstant.STARTUP_TYPE_AUTOMATIC)) {
                thread.start();
            }
        }

        Map<String, Object> broadcastData = new HashMap<>();
        broadcastData.put("id", thread.getThreadId());
        broadcastData.put("name", thread.getThreadName());
        broadcastData.put("status", String.valueOf(thread.getStatus()));
        broadcastData.put("fnc", "loadThread");
        this.broadcast(broadcastData);

        logger.log(Level.INFO, "Thread ''{0}'' has been loaded", thread.getThreadName());
        return thread;
    }

    /**
     * Stops all started threads, destroys the manageable beans, stops the web
     * servers and closes the connection pool.
     */
    private void close() {
        logger.info("Start closing thread manager");
        // Every running thread is stopped on its own terminator thread in parallel, with 5 seconds
        // for a graceful stop. The joins below are sequential, each waiting up to 120 seconds.
        final List<Thread> terminators = new ArrayList<>();
        synchronized (threadList) {
            for (ManageableThread thread : threadList) {
                if (this.isStarted(thread)) {
                    Thread terminator = new Thread(() -> {
                        // wait 5 seconds to shutdown gracefully
                        try {
                            thread.stop(5000, true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                    terminators.add(terminator);

                    terminator.start();
                }
            }
        }
        logger.info("Stoping all manageable thread");
        for (Thread terminator : terminators) {
            try {
                // wait 2 minutes to terminate gracefully
                terminator.join(120000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                terminator.stop();
            }
        }

        logger.info("Stoping all manageable bean");
        Collection<ManageableBean> beans;
        synchronized (manageableBeanByName) {
            beans = manageableBeanByName.values();
        }
        // Beans are destroyed in registration order, after every thread has been told to stop.
        for (ManageableBean bean : beans) {
            bean.destroy();
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        logger.info("Stoping tomcat webserver");

        // All servers are told to stop before any join, so they shut down in parallel rather than
        // one after another.
        try {
            if (servers != null) {
                for (Server server : servers) {
                    server.stop();
                }
                for (Server server : servers) {
                    server.join();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        logger.info("Closing connection pool");
        // The connection pool closes last, after the threads, beans and servers have stopped.
        DataSourceManager.getInstance().close();

        logger.info("Closing thread manager completed");
    }

    /**
     * Returns the live key set, not a copy.
     */
    public Set<File> getManagedConfigFiles() {
        return threadFilesLastModified.keySet();
    }

    public DictionaryNode getConfig() {
        return config;
    }

    public Integer getLocalHttpPort() {
        return localHttpPort;
    }

    public Integer getLocalHttpsPort() {
        return localHttpsPort;
    }

    public ManageableThread getThread(String threadId) {
        synchronized (threadList) {
            for (ManageableThread thread : threadList) {
                if (thread.getThreadId().equals(threadId)) {
                    return thread;
                }
            }
            return null;
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public ManageableThread getThread(int index) {
        synchronized (threadList) {
            return threadList.get(index);
        }
    }

    /**
     * Dropping the recorded time makes the next scan treat the config file as new.
     */
    public void removeThread(ManageableThread thread) {
        synchronized (threadList) {
            threadList.remove(thread);
        }
        DictionaryNode threadConfig = thread.getConfig();
        if (threadConfig instanceof Dictionary) {
            threadFilesLastModified.remove(((Dictionary) threadConfig).getSourceFile());
        }
    }

    /**
     * Restores the remembered position when it still fits and appends otherwise. Example: a thread
     * at position 2 goes back to 2 in a list of 4, but is appended when the list has shrunk to 1.
     */
    public void addThread(ManageableThread thread) {
        synchronized (threadList) {
            Integer index = null;
            DictionaryNode threadConfig = thread.getConfig();
            if (threadConfig instanceof Dictionary) {
                index = threadFilesLastIndex.remove(((Dictionary) threadConfig).getSourceFile());
            }
            if (index != null && index < threadList.size()) {
                threadList.add(index, thread);
            } else {
                threadList.add(thread);
            }
        }
    }

    public int getThreadCount() {
        synchronized (threadList) {
            return threadList.size();
        }
    }

    public boolean isStarted(ManageableThread thread) {
        synchronized (startedThreads) {
            return startedThreads.contains(thread);
        }
    }

    /**
     * The lifecycle hook runs only when the thread was not already in the set. If the hook throws,
     * the error goes to the thread's monitor log and the thread stays counted as started.
     */
    public void addStartedThread(ManageableThread thread) {
        synchronized (startedThreads) {
            if (startedThreads.add(thread)) {
                try {
                    thread.threadStarted();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    thread.logMonitor("Error occured: " + ex.getMessage(), thread.shouldAlertByMail());
                }
            }
        }
    }

    public void removeStartedThread(ManageableThread thread) {
        synchronized (startedThreads) {
            if (startedThreads.remove(thread)) {
                try {
                    thread.threadFinished();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public File getThreadConfigFolder() {
        return threadConfigFolder;
    }

    /**
     * A copy, so callers can iterate it without holding the lock.
     */
    public List<ManageableThread> getThreadList() {
        synchronized (threadList) {
            return new LinkedList<>(threadList);
        }
    }

    public File getActionLogFile() {
        return actionLogFile;
    }

    /**
     * Adds a trailing newline if missing, prefixes the time as dd/MM HH:mm:ss, broadcasts the
     * line, and then appends it to the action log. The log is passed to FileUtil.backup first so
     * the append follows any size-based rotation.
     */
    public synchronized void logAction(String message) {
        if (!message.endsWith("\n")) {
            message += "\n";
        }
        String strMessage = StringUtil.format(new Date(), "dd/MM HH:mm:ss") + " " + message;

        Map<String, Object> broadcastData = new HashMap<>();
        broadcastData.put("content", strMessage);
        broadcastData.put("fnc", "logAction");
        this.broadcast(broadcastData);

        File actionLogFile = getActionLogFile();
        if (actionLogFile != null) {
            try {
                FileUtil.backup(actionLogFile.getAbsolutePath(), getMaxLogFileSize());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(actionLogFile, true);
                fos.write(strMessage.getBytes(Global.ENCODING));
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                StreamUtil.safeClose(fos);
            }
        }
    }

    /**
     * Returns the last maxLogContentSize bytes of the action log. Example: a 20000-byte file with
     * a 16384 limit seeks to 3616 and reads 16384 bytes. An empty file reads -1, which becomes an
     * empty string.
     */
    public String getActionLogContent() throws Exception {
        final byte buffer[] = new byte[getMaxLogContentSize()];
        RandomAccessFile raf = null;
        final File actionLog = getActionLogFile();

        int bytesRead;
        if (actionLog.exists()) {
            try {
                raf = new RandomAccessFile(actionLog, "r");
                int n = (int) raf.length() - getMaxLogContentSize();
                if (n > 0) {
                    raf.seek(n);
                }
                bytesRead = raf.read(buffer);
                return new String(buffer, 0, Math.max(bytesRead, 0), Global.ENCODING);
            } finally {
                try {
                    if (raf != null) {
                        raf.close();
                    }
                } catch (IOException ex) {
                }
            }
        } else {
            return "";
        }
    }

    public File getAlertLogFile() {
        return alertLogFile;
    }

    /**
     * Records the alert time for levels 0 to 9 and appends one record: time, escaped title, level
     * and escaped detail, separated by eofSymbol and ended by eorSymbol. Escaping keeps newlines
     * and tabs in the text from splitting the record.
     */
    public void alertByMail(String title, String detail, int level) {
        if (level < 10 && level >= 0) {
            lastAlertTime[level] = System.currentTimeMillis();
        }

        synchronized (alertLogFile) {
            FileUtil.backup(alertLogFile.getAbsolutePath(), maxLogFileSize);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(alertLogFile, true);

                fos.write(StringUtil.format(new Date(), Global.DATE_TIME_FORMAT).getBytes());
                fos.write(eofSymbol);
                fos.write(StringEscapeUtil.escapeJava(title).getBytes());
                fos.write(eofSymbol);
                fos.write(String.valueOf(level).getBytes());
                fos.write(eofSymbol);
                fos.write(StringEscapeUtil.escapeJava(detail).getBytes());
                fos.write(eorSymbol);
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                StreamUtil.safeClose(fos);
            }
        }
    }

    /**
     * The symbol getters and setters copy the arrays, so callers cannot change the stored bytes
     * afterwards.
     */
    public byte[] getEOFSymbol() {
        return Arrays.copyOf(eofSymbol, eofSymbol.length);
    }

    public byte[] getEORSymbol() {
        return Arrays.copyOf(eorSymbol, eorSymbol.length);
    }

    public void setEOFSymbol(byte[] eofSymbol) {
        this.eofSymbol = Arrays.copyOf(eofSymbol, eofSymbol.length);
    }

    public void setEORSymbol(byte[] eorSymbol) {
        this.eorSymbol = Arrays.copyOf(eorSymbol, eorSymbol.length);
    }

    public void resetLastAlertTime() {
        lastAlertTime = new long[10];
    }

    /**
     * Levels outside 0 to 9 are never recorded and always return 0.
     */
    public long getLastAlertTime(int level) {
        if (level < 10 && level >= 0) {
            return lastAlertTime[level];
        }
        return 0;
    }

    public void setMaxLogFileSize(int maxLogFileSize) {
        this.maxLogFileSize = maxLogFileSize;
    }

    public int getMaxLogFileSize() {
        return this.maxLogFileSize;
    }

    public void setMaxLogContentSize(int maxLogContentSize) {
        this.maxLogContentSize = maxLogContentSize;
    }

    public int getMaxLogContentSize() {
        return this.maxLogContentSize;
    }

    public String getModuleName() {
        return this.moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public long getBroadcastPackageIdSequence() {
        return broadcastPackageIdSequence;
    }

    /**
     * Adds the package at the head. When the queue already holds more than 300, the oldest at the
     * tail is dropped first, so it never exceeds 301 entries. notifyAll wakes readers blocked in
     * dequeueBroadcastPackage.
     */
    public void broadcast(Map data) {
        synchronized (broadcastPackageQueue) {
            if (broadcastPackageQueue.size() > 300) {
                broadcastPackageQueue.removeLast();
            }
            broadcastPackageQueue.addFirst(new BroadcastPackage(broadcastPackageIdSequence, data));

            broadcastPackageIdSequence++;
            if (broadcastPackageIdSequence < 0) {
                broadcastPackageIdSequence = 0;
            }
            broadcastPackageQueue.notifyAll();
        }
    }

    /**
     * Collects packages with id at or above startId, newest first, stopping at the first older one
     * because ids fall toward the tail. Example: queue 12, 11, 10 with startId 11 gives [12, 11].
     * When nothing matches it waits until the deadline, and returns an empty list if it passes.
     */
    public List<BroadcastPackage> dequeueBroadcastPackage(long startId, long waitTime) throws InterruptedException {
        final LinkedList<BroadcastPackage> result = new LinkedList<>();
        long endTime = System.currentTimeMillis() + waitTime;
        long remainingTime;
        synchronized (broadcastPackageQueue) {
            while (true) {
                for (BroadcastPackage pack : broadcastPackageQueue) {
                    if (pack.id < startId) {
                        break;
                    }
                    result.addLast(pack);
                }
                if (result.size() > 0) {
                    break;
                }
                remainingTime = endTime - System.currentTimeMillis();
                if (remainingTime <= 0) {
                    break;
                }
                broadcastPackageQueue.wait(remainingTime);
            }
        }
        return result;
    }

    /**
     * main exits with code 1 after run returns when this has been set.
     */
    public void requestRestart() {
        this.restartFlag = true;
    }

    public boolean restartRequested() {
        return restartFlag;
    }

    /**
     * Only sets the flag; the next work pass restarts the servers.
     */
    public void requestRestartWebServer() {
        this.restartWebServerFlag = true;
    }

    public boolean restartWebServerRequested() {
        return this.restartWebServerFlag;
    }

    /**
     * Configures JVM networking, loads the classes listed under PreloadClasses so their static
     * setup runs, builds the given manager type through its DictionaryNode constructor, and runs
     * it on the calling thread. The exit code is 1 for a requested restart and 0 otherwise.
     */
    public static void main(String[] args, Class<ThreadManager> threadManagerClass) throws Exception {
        // cache successful DNS lookups for five minutes only
        Security.setProperty("networkaddress.cache.ttl", "300");
        // Default connect and read timeouts, 30 and 60 seconds, for the JDK's built-in URL
        // connections.
        System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
        System.setProperty("sun.net.client.defaultReadTimeout", "60000");

        Global.RESOURCE_DIR = "./";
        DictionaryNode config = WakConfig.getInstance().getConfig();

        logger.info("Start loading preload classes");
        DictionaryNode preloadClasses = config.getChild("PreloadClasses");
        if (preloadClasses != null) {
            for (String className : preloadClasses.getChildNameList()) {
                Class.forName(className);
            }
        }
        logger.info("Loading preload classes completed");

        ThreadManager manager = threadManagerClass.getConstructor(DictionaryNode.class).newInstance(config);
        manager.run();
        if (manager.restartRequested()) {
            System.exit(1);
        } else {
            System.exit(0);
        }
    }

    public static ThreadManager getInstance() {
        return instance;
    }

    /**
     * Lists the addresses of interfaces that are up and are neither point-to-point, loopback nor
     * virtual, in two forms each. Example: "001122334455" gives "00:11:22:33:44:55" and
     * "00-11-22-33-44-55". An interface whose hardware address cannot be read is skipped.
     */
    private static List<String> getMacAddress() throws IOException {
        List<String> result = new LinkedList<>();
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        NetworkInterface netint;
        while (nets.hasMoreElements()) {
            netint = nets.nextElement();
            if (netint.isUp() && !netint.isPointToPoint() && !netint.isLoopback() && !netint.isVirtual()) {
                byte[] mac = null;
                try {
                    mac = netint.getHardwareAddress();
                } catch (Exception ex) {
                }
                if (mac == null) {
                    continue;
                }
                String macStr = StringUtil.byteArrayToHexString(mac);
                StringBuilder macBuilder1 = new StringBuilder();
                StringBuilder macBuilder2 = new StringBuilder();
                for (int i = 0; i < macStr.length(); i += 2) {
                    if (i > 0) {
                        macBuilder1.append(":");
                        macBuilder2.append("-");
                    }
                    macBuilder1.append(macStr.substring(i, i + 2));
                    macBuilder2.append(macStr.substring(i, i + 2));
                }
                result.add(macBuilder1.toString());
                result.add(macBuilder2.toString());
            }
        }
        return result;
    }
}

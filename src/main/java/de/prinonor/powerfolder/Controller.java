/*
 * Loads the client's properties from a file, creates this node's identity and the managers in a
 * fixed order, and lets every part reach them and the shared configuration through getters. main
 * builds a Controller and calls start once; before start, every manager getter returns null.
 * Repeated work runs on the one timer, whose non-daemon thread keeps the process alive after main
 * returns.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.message.MemberInfo;
import de.prinonor.powerfolder.net.IOProvider;
import de.prinonor.powerfolder.net.NodeManager;
import de.prinonor.powerfolder.net.ReconnectManager;
import de.prinonor.powerfolder.plugin.PluginManager;
import de.prinonor.powerfolder.transfer.TransferManager;
import de.prinonor.powerfolder.ui.UIController;
import de.prinonor.powerfolder.util.IdGenerator;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the configuration and the managers of the client. The node is never started here: only
 * the licence plugin starts it.
 */
public class Controller {
    private static final Logger LOG = Logger.getLogger(Controller.class.getName());

    private final Path configFile;
    /**
     * Shared by every ConfigurationEntry and ConfigurationProEntry read and write; changes stay in
     * memory until saveConfig writes them.
     */
    private final Properties config = new Properties();
    private final boolean uiEnabled;
    /** Not a daemon: it keeps the program running. */
    private final Timer timer = new Timer("Controller timer");

    /**
     * All set by start(), so null before it; uiController stays null when the UI is disabled.
     */
    private PluginManager pluginManager;
    private NodeManager nodeManager;
    private ReconnectManager reconnectManager;
    private IOProvider ioProvider;
    private TransferManager transferManager;
    private FolderRepository folderRepository;
    private UIController uiController;
    private ServerClient osClient;
    private Member mySelf;

    /**
     * A missing file is not an error: the properties stay empty and every entry falls back to its
     * default. A file that exists but cannot be read throws IOException.
     */
    public Controller(Path configFile, boolean uiEnabled) throws IOException {
        this.configFile = configFile;
        this.uiEnabled = uiEnabled;
        if (Files.exists(configFile)) {
            try (Reader in = Files.newBufferedReader(configFile)) {
                config.load(in);
            }
        }
    }

    /**
     * Starts the client with the configuration file given as argument, else client.config in the
     * working directory. With a display the UI opens.
     */
    public static void main(String[] args) throws IOException {
        Path configFile = Paths.get(args.length > 0 ? args[0] : "client.config");
        // GraphicsEnvironment.isHeadless decides the UI: with no display the client runs without
        // one.
        new Controller(configFile, !GraphicsEnvironment.isHeadless()).start();
    }

    public void start() {
        // The node id is made once and saved at once, so the next start reads the same id back
        // instead of making a new one.
        if (!ConfigurationEntry.NODE_ID.hasValue(this)) {
            ConfigurationEntry.NODE_ID.setValue(this, IdGenerator.makeId());
            saveConfig();
        }
        // This node's own MemberInfo carries no connect address.
        mySelf = new Member(this, new MemberInfo(System.getProperty("user.name"),
            ConfigurationEntry.NODE_ID.getValue(this), null));
        ioProvider = new IOProvider(this);
        // Started before the other managers are built; this schedules its keep-alive check on the
        // timer.
        ioProvider.start();
        transferManager = new TransferManager();
        nodeManager = new NodeManager(this);
        reconnectManager = new ReconnectManager(this);
        folderRepository = new FolderRepository(this);
        osClient = new ServerClient(this);
        if (uiEnabled) {
            uiController = new UIController(this);
        }
        // Plugins are made and started after every manager and the UI controller exist, so a
        // plugin's start can reach them through the getters; the UI is shown only after the
        // plugins have started.
        pluginManager = new PluginManager(this);
        pluginManager.start();
        if (uiEnabled) {
            uiController.start();
        }
    }

    public Properties getConfig() {
        return config;
    }

    /**
     * A failed write is logged, not thrown, so callers such as start go on with the values in
     * memory.
     */
    public void saveConfig() {
        try (Writer out = Files.newBufferedWriter(configFile)) {
            config.store(out, null);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Unable to save configuration " + configFile, e);
        }
    }

    /**
     * Timer.schedule waits a fixed delay between runs; all tasks share one thread, so a slow task
     * delays the others.
     */
    public void scheduleAndRepeat(TimerTask task, long delay, long period) {
        timer.schedule(task, delay, period);
    }

    public boolean isUIEnabled() {
        return uiEnabled;
    }

    public boolean isUIOpen() {
        // False while the UI is disabled or start has not run yet, since uiController is then
        // null.
        return uiController != null && uiController.isOpen();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public NodeManager getNodeManager() {
        return nodeManager;
    }

    public ReconnectManager getReconnectManager() {
        return reconnectManager;
    }

    public IOProvider getIOProvider() {
        return ioProvider;
    }

    public TransferManager getTransferManager() {
        return transferManager;
    }

    public FolderRepository getFolderRepository() {
        return folderRepository;
    }

    public UIController getUIController() {
        return uiController;
    }

    public ServerClient getOSClient() {
        return osClient;
    }

    public Member getMySelf() {
        return mySelf;
    }
}

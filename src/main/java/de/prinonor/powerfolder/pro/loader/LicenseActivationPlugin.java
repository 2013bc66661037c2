/*
 * Acts as the licensing plugin. On start it registers a set of companion plugins and loads a
 * license key, trying configuration first, then the working directory, then a bundled resource. It
 * then starts or shuts down the node manager depending on key validity and the client limit. A
 * repeating timer task rechecks the key every minute and reports failures through a listener
 * proxy, either to a Swing listener that opens the license dialog or to a console listener that
 * logs and stops the node. Most handlers first try switchToBetterLicense, which fetches a key from
 * the license service and reloads it into the one shared LicenseKey instance.
 */
package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.EncryptionPlugin;
import de.prinonor.powerfolder.FileListWriterPlugin;
import de.prinonor.powerfolder.ConnectOnDemandPlugin;
import de.prinonor.powerfolder.DirectUdtPlugin;
import de.prinonor.powerfolder.HttpConnectionPlugin;
import de.prinonor.powerfolder.SystemServicePlugin;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.pro.connection.ConnectOnDemandLocator;
import de.prinonor.powerfolder.pro.connection.UdtPluginLocator;
import de.prinonor.powerfolder.pro.encryption.KeyProviderLocator;
import de.prinonor.powerfolder.pro.filelist.FileListPluginLocator;
import de.prinonor.powerfolder.pro.http.HttpPluginLocator;
import de.prinonor.powerfolder.pro.service.ServicePluginLocator;
import de.prinonor.powerfolder.pro.ui.loader.LicenseDialog;
import de.prinonor.powerfolder.ui.model.LicenseModel;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.os.OSUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class LicenseActivationPlugin extends AbstractPFPlugin {

    /**
     * Mirrors getUserLimit() and is refreshed after every key load: in start, after a directory or
     * built-in key is adopted, and after a license switch. It stays 0 until start runs.
     */
    public static int activeUserLimit = 0;

    /**
     * The single key object used for the plugin's lifetime; new keys are loaded into it in place
     * by LicenseKeyStore, so references held elsewhere see the update.
     */
    private final LicenseKey licenseKey;
    /**
     * Read from configuration in start; LicenseValidator uses it to decide whether a server-type
     * key is required or rejected.
     */
    private boolean licenseRequiresServer;
    /**
     * Only gates the automatic node start in LicenseCheckTask; startOrStopNode called directly
     * ignores it.
     */
    private boolean nodeStartEnabled = true;
    private ClientRegistry clientRegistry;
    private LicenseValidator validator;
    /**
     * A proxy from ListenerSupportFactory, so one call here fans out to the UI or console listener
     * added in start.
     */
    private LicenseListener licenseListeners;
    /**
     * Created lazily by getLicenseDialog; stays null in headless runs unless something asks for
     * it.
     */
    private LicenseDialog licenseDialog;

    /**
     * The validator receives this instance before construction finishes, but it only reads plugin
     * state later, when validate is called.
     */
    public LicenseActivationPlugin(Controller controller) {
        super(controller);
        licenseKey = new LicenseKey();
        clientRegistry = new ClientRegistry(controller);
        validator = new LicenseValidator(this);
        licenseListeners = ListenerSupportFactory
                .createListenerSupport(LicenseListener.class);
    }

    // static ************************************************

    public static LicenseActivationPlugin findLicensePlugin(
            Controller controller) {
        // The cast holds because the lookup is by this exact class; it returns whatever
        // findPluginByClass yields, including null if the plugin is not registered.
        return (LicenseActivationPlugin) findPluginByClass(controller,
                LicenseActivationPlugin.class);
    }

    // overrides *********************************************

    @Override
    public String getName() {
        return Translation.get("activation.name");
    }

    @Override
    public String getDescription() {
        return Translation.get("activation.description");
    }

    @Override
    public void start() {
        // Captured before installing companions so the string can be compared afterwards to see
        // whether anything was added.
        String pluginString = ConfigurationEntry.PLUGINS
                .getValue(getController());
        // Each install step returns early if a plugin of that kind is already registered, so
        // repeated starts do not create duplicates.
        installEncryptionPlugin();
        installHttpConnectionPlugin();
        installDirectUdtPlugin();
        if (OSUtil.isWindowsSystem()) {
            installSystemServicePlugin();
        }
        installFileListWriterPlugin();
        installConnectOnDemandPlugin();
        // Save the plugin configuration if installing the plugins changed it.
        String currentPluginString = ConfigurationEntry.PLUGINS
                .getValue(getController());
        // A null current value counts as changed, so the plugin configuration is saved in that
        // case as well.
        boolean pluginsUnchanged = currentPluginString != null
                && currentPluginString.equals(pluginString);
        if (!pluginsUnchanged) {
            getController().getPluginManager().saveConfig();
        }

        // Load license
        licenseRequiresServer = ConfigurationProEntry.LICENSE_REQUIRES_SERVER
                .getValueBoolean(getController());
        // Loading from config comes first; the directory and built-in fallbacks below run only
        // when this key does not validate.
        LicenseKeyStore.getInstance().loadFromConfig(licenseKey, getController());
        // Computed from the freshly loaded key unless LICENSE_LIMIT_USER in configuration
        // overrides it.
        activeUserLimit = getUserLimit();

        // Short-circuit order matters: the directory is scanned only if the stored key is invalid,
        // and the bundled key is tried only if no directory key validated. The node is stopped
        // only when all three fail.
        if (!isLicenseValid() && !loadLicenseFromDirectory()
                && !loadBuiltInCommunityLicense()) {
            stopNodeIfStarted();
        }

        if (getController().isUIEnabled()) {
            // The same listener instance supplies the activation action, so the menu action and
            // the failure callbacks share its refresh and retry state.
            final UiLicenseListener uiListener = new UiLicenseListener();
            ListenerSupportFactory.addListener(licenseListeners, uiListener);

            // Deferred to the UI controller because the license model belongs to the UI side and
            // may not be ready during plugin start.
            getController().getUIController().invokeLater(new Runnable() {
                @Override
                public void run() {
                    // set the activation action that opens the activation
                    // dialog.
                    if (ConfigurationProEntry.LICENSE_CHECK_ENABLED.getValueBoolean(getController())) {
                        getController().getUIController().getApplicationModel()
                                .getLicenseModel()
                                .setActivationAction(uiListener.getActivationAction());
                    }
                    
                    // Update the UI as required.
                    updateLicenseModel();
                }
            });
        } else {
            // Headless runs get a listener that writes to the log and stderr instead of opening
            // dialogs.
            ListenerSupportFactory.addListener(licenseListeners,
                    new ConsoleLicenseListener());
        }

        // Start the license check task.
        getController().scheduleAndRepeat(new LicenseCheckTask(), 2000L,
                60000L);

        licenseKey.checkValid();
        clientRegistry.start();

        // Makes the final start or stop decision after the registry has started, since
        // isNodeStartAllowed depends on its client count.
        startOrStopNode();
    }

    @Override
    public void stop() {
        // Only the registry is stopped; the repeating check task and the listeners stay
        // registered.
        clientRegistry.stop();
    }

    @Override
    public boolean hasOptionsDialog() {
        return true;
    }

    @Override
    public void showOptionsDialog(PreferencesDialog preferencesDialog) {
        getLicenseDialog().showDefault();
    }

    /**
     * With license checking disabled, both parts short-circuit to allowed, because isLicenseValid
     * returns true and isClientLimitReached returns false.
     */
    public boolean isNodeStartAllowed() {
        return isLicenseValid() && !isClientLimitReached();
    }

    /**
     * Starting the node also rebuilds the reconnection queue; when the node is already running,
     * nothing is done.
     */
    public void startOrStopNode() {
        if (isNodeStartAllowed()) {
            if (!getController().getNodeManager().isStarted()) {
                getController().getNodeManager().start();
                getController().getReconnectManager().buildReconnectionQueue();
            }
        } else {
            stopNodeIfStarted();
        }
    }

    public LicenseKey getLicenseKey() {
        return licenseKey;
    }

    /**
     * A LICENSE_LIMIT_USER value in configuration takes precedence over the key. A configured 0 or
     * negative number means no limit, even if the key carries one.
     */
    public boolean hasActiveUserLimit() {
        if (ConfigurationProEntry.LICENSE_LIMIT_USER.hasValue(getController())) {
            return ConfigurationProEntry.LICENSE_LIMIT_USER
                    .getValueInt(getController()) > 0;
        }
        return licenseKey != null && licenseKey.hasUserLimit();
    }

    /**
     * Returns the configured override as is, including 0 or negative values; otherwise it returns
     * the key's maximum user count.
     */
    public int getUserLimit() {
        if (ConfigurationProEntry.LICENSE_LIMIT_USER.hasValue(getController())) {
            return ConfigurationProEntry.LICENSE_LIMIT_USER
                    .getValueInt(getController());
        }
        return licenseKey != null ? licenseKey.getMaxUsers() : 0;
    }

    /**
     * && binds tighter than ||, so this is maxClients > 1 OR (has a user limit AND maxUsers >=
     * 50). For example, 1 client with 60 users is enterprise, while 1 client with 20 users is not.
     */
    public boolean isEnterpriseLicense() {
        return licenseKey != null
                && (licenseKey.getMaxClients() > 1 || licenseKey.hasUserLimit()
                        && licenseKey.getMaxUsers() >= 50);
    }

    public ClientRegistry getClientRegistry() {
        return clientRegistry;
    }

    /**
     * Built on first use with the OS client, so calling it also creates the dialog in headless
     * mode.
     */
    public LicenseDialog getLicenseDialog() {
        if (licenseDialog == null) {
            licenseDialog = new LicenseDialog(getController(), this,
                    getController().getOSClient());
        }
        return licenseDialog;
    }

    /**
     * Uses >=, so a key with maxClients 2 counts as reached once the registry lists 2 clients. A
     * key with maxClients 0 is always reached.
     */
    private boolean isClientLimitReached() {
        if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
                .getValueBoolean(getController())) {
            return false;
        }
        // Compares the registry's current client list size with the key's limit; the registry is
        // reloaded after a license switch.
        return clientRegistry.getClients().size() >= licenseKey.getMaxClients();
    }

    boolean isStorageLimitReached() {
        return isStorageOverLimit(licenseKey);
    }

    /**
     * Disabling LICENSE_CHECK_ENABLED makes every key, set or not, count as valid.
     */
    public boolean isLicenseValid() {
        if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
                .getValueBoolean(getController())) {
            return true;
        }
        return licenseKey != null && isKeyValid(licenseKey);
    }

    /**
     * Used both for the current key and for candidate keys from files, the bundled resource and
     * the license service before they are adopted.
     */
    public boolean isKeyValid(LicenseKey key) {
        if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
                .getValueBoolean(getController())) {
            return true;
        }
        if (key == null) {
            return false;
        }
        return validator.validate(key);
    }

    /**
     * Storage counts against a key even before that key is adopted, because validate calls this
     * with the candidate.
     */
    private boolean isStorageOverLimit(LicenseKey key) {
        if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
                .getValueBoolean(getController())) {
            return false;
        }
        // The sum of local sizes of all folders in the repository, recomputed on every call by
        // walking the folders.
        long u = getLocalSharedSize();
        // The allowance is in units of 2^30 bytes, and 0 means unlimited. For example,
        // getGbAllowed 10 gives a limit of 10,737,418,240 bytes, and only a larger total counts as
        // over.
        boolean z = key.getGbAllowed() != 0
                && u > 1073741824L * key.getGbAllowed();
        if (isFine()) {
            logFine("Local shared folder size: " + Format.formatBytes(u));
        }
        return z;
    }

    public boolean isLicenseRequiresServer() {
        return licenseRequiresServer;
    }

    public void setLicenseRequiresServer(boolean licenseRequiresServer) {
        this.licenseRequiresServer = licenseRequiresServer;
    }

    public void setValidator(LicenseValidator validator) {
        // Reject.ifNull refuses null before the field is replaced, so the validator field stays
        // non-null.
        Reject.ifNull(validator, "Validator");
        this.validator = validator;
    }

    public void setNodeStartEnabled(boolean nodeStartEnabled0) {
        this.nodeStartEnabled = nodeStartEnabled0;
    }

    // private methods ***************************************

    private void installEncryptionPlugin() {
        // Encryption and HTTP plugins are enabled on install, while the UDT, system service, file
        // list and connect-on-demand plugins are registered disabled.
        if (KeyProviderLocator.findPlugin(getController()) != null) {
            return;
        }
        logFine("Adding encrytion plugin");
        EncryptionPlugin encryptionPlugin = new EncryptionPlugin(getController());
        getController().getPluginManager().setEnabled(encryptionPlugin, true);
    }

    private void installHttpConnectionPlugin() {
        if (HttpPluginLocator.find(getController()) != null) {
            return;
        }
        logFine("Adding http connection plugin");
        HttpConnectionPlugin httpConnectionPlugin = new HttpConnectionPlugin(getController());
        getController().getPluginManager().setEnabled(httpConnectionPlugin,
                true);
    }

    private void installDirectUdtPlugin() {
        if (UdtPluginLocator.find(getController()) != null) {
            return;
        }
        logFine("Adding direct UDT connection plugin");
        DirectUdtPlugin directUdtPlugin = new DirectUdtPlugin(getController());
        // Passing false registers the plugin with the manager while leaving it disabled.
        getController().getPluginManager().setEnabled(directUdtPlugin, false);
    }

    private void installSystemServicePlugin() {
        if (ServicePluginLocator.find(getController()) != null) {
            return;
        }
        // Even on Windows, the locator can report the service as unsupported, in which case
        // nothing is registered.
        if (!ServicePluginLocator.isSupported()) {
            logFine("System service not supported on this platform.");
            return;
        }
        logFine("Adding system service plugin");
        SystemServicePlugin systemServicePlugin =  new SystemServicePlugin(getController());
        getController().getPluginManager().setEnabled(systemServicePlugin, false);
    }

    private void installFileListWriterPlugin() {
        if (FileListPluginLocator.find(getController()) != null) {
            return;
        }
        logFine("Adding filelist writer plugin");
        FileListWriterPlugin fileListWriterPlugin = new FileListWriterPlugin(getController());
        getController().getPluginManager().setEnabled(fileListWriterPlugin, false);
    }

    private void installConnectOnDemandPlugin() {
        if (ConnectOnDemandLocator.find(getController()) != null) {
            return;
        }
        logFine("Adding connect on demand plugin");
        ConnectOnDemandPlugin connectOnDemandPlugin = new ConnectOnDemandPlugin(getController());
        getController().getPluginManager().setEnabled(connectOnDemandPlugin, false);
    }

    /**
     * Loads a license key from current directory. If invalid no license key is
     * stored into plugin.
     * 
     * @return true if valid license key is present in directory
     */
    public boolean loadLicenseFromDirectory() {
        // Resolves against the process working directory, not the installation or configuration
        // directory.
        Path current = Paths.get(".");
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {

            @Override
            public boolean accept(Path entry) throws IOException {
                // Only regular files ending in .key or .txt are read; other files and directories
                // are skipped.
                return Files.isRegularFile(entry)
                        && (entry.getFileName().toString().endsWith(".key") || entry
                                .getFileName().toString().endsWith(".txt"));
            }
        };
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(current, filter)) {
            for (Path entry : stream) {
                LicenseKey keyFromFile = LicenseKeyStore.getInstance().readFile(entry);
                // The !isLicenseValid() guard means the first valid file adopted wins; once
                // licenseKey validates, later files in the stream are read but ignored. The order
                // is whatever the directory stream yields.
                if (keyFromFile != null && isKeyValid(keyFromFile)
                        && !isLicenseValid()) {
                    logInfo("Found valid license key file, using it: "
                            + entry.toAbsolutePath().toString());
                    // Replaces the contents of the shared licenseKey object with the file's key.
                    LicenseKeyStore.getInstance().loadFromFile(licenseKey, entry);
                    activeUserLimit = getUserLimit();
                }
            }
        } catch (IOException ioe) {
            // Any I/O error while listing or reading reports false, even if a file earlier in the
            // loop was already loaded into licenseKey.
            return false;
        }
        // Reports on the shared key, so a key that was already valid before the scan (with
        // checking disabled, for instance) also yields true.
        return isKeyValid(licenseKey);
    }

    /**
     * Loads the built-in Community Edition license from classpath.
     *
     * @return true if community license is present and valid
     */
    public boolean loadBuiltInCommunityLicense() {
        String resourceName = "/community@powerfolder.com-CE-BUILTIN-001.key";
        // Read through the class loader, so the key must be on the classpath next to this class's
        // loader. A missing resource gives a null stream rather than an exception.
        try (java.io.InputStream in = getClass().getResourceAsStream(resourceName)) {
            if (in == null) {
                logFine("No built-in community license found on classpath");
                return false;
            }
            // Read the license key text from the resource
            StringBuilder sb = new StringBuilder();
            // Decodes the resource as UTF-8 one char at a time, collecting the whole text before
            // parsing.
            try (java.io.InputStreamReader reader = new java.io.InputStreamReader(in, "UTF-8")) {
                int c;
                while ((c = reader.read()) != -1) {
                    sb.append((char) c);
                }
            }
            // Parse and validate the license
            LicenseKey builtIn = LicenseKeyStore.getInstance().parse(sb.toString());
            if (builtIn != null && isKeyValid(builtIn)) {
                // Load the built-in license into the current license key.
                LicenseKeyStore.getInstance().loadFromString(licenseKey, sb.toString());
                activeUserLimit = getUserLimit();
                logInfo("Acme Community Edition active ("
                        + licenseKey.getMaxUsers() + " users, single-organization). "
                        + "For enterprise licenses visit https://www.acme.example/#selfhosting");
                return true;
            }
            logWarning("Built-in community license found but not valid");
        } catch (java.io.IOException e) {
            logWarning("Failed to read built-in community license: " + e, e);
        }
        return false;
    }

    /**
     * Safe to call repeatedly; shutdown is only requested while the node manager reports started.
     */
    private void stopNodeIfStarted() {
        if (getController().getNodeManager().isStarted()) {
            getController().getNodeManager().shutdown();
        }
    }

    public long getLocalSharedSize() {
        long l = 0;
        for (Folder folder : getController().getFolderRepository()
                .getFolders()) {
            l += folder.getStatistic().getLocalSize();
        }
        return l;
    }

    /**
     * Tries to fetch a license key from the license service and switches to it
     * if it is valid and differs from the current one.
     * 
     * @return true if a valid license key is in use afterwards
     */
    public boolean switchToBetterLicense() {
        // With auto switch off, this always returns false, so the UI and console handlers go
        // straight to stopping the node.
        if (!ConfigurationProEntry.LICENSE_AUTO_SWITCH
                .getValueBoolean(getController())) {
            logWarning("Not switching to better license. Auto switch disabled");
            return false;
        }
        LicenseKey newLickey = null;
        // The first attempt uses the credentials of the current server client, and only when its
        // username is not blank.
        ServerClient client = getController().getOSClient();
        String username = client.getUsername();
        String password = client.getPasswordClearText();
        // oldLickey is the same object as licenseKey; it is only compared before the reload below
        // changes that object's contents.
        LicenseKey oldLickey = licenseKey;
        if (StringUtils.isNotBlank(username)) {
            newLickey = getLicenseDialog().fetchLicense(username, password);
        }
        // The configured license service account is tried only when the first fetch returned
        // nothing and a service username is set. Its password is read from
        // LICENSE_SERVICE_PASSWORD_OBF and converted through LoginUtil before use.
        if (newLickey == null
                && StringUtils.isNotBlank(ConfigurationProEntry.LICENSE_SERVICE_USERNAME
                        .getValue(getController()))) {
            username = ConfigurationProEntry.LICENSE_SERVICE_USERNAME
                    .getValue(getController());
            // Fall back to the configured license service account.
            String pw = Util.toString(LoginUtil
                    .deobfuscate(ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF
                            .getValue(getController())));
            newLickey = getLicenseDialog().fetchLicense(username, pw);
        }
        if (newLickey == null) {
            return false;
        }

        // A fetched key that fails validation, including by being over the storage allowance, is
        // refused and the current key is kept.
        if (!isKeyValid(newLickey)) {
            logWarning("Not valid key or limit hit for: " + newLickey
                    + ". user: " + username);
            return false;
        }

        // Matching ids mean the fetched key is the one already loaded, so true is returned without
        // reloading or restarting anything.
        if (newLickey.getId() != null && oldLickey != null && newLickey.getId().equals(oldLickey.getId())) {
            logInfo("Not better license key found. Best key already in use");
            return true;
        }

        // The new key is written to configuration and then read back into the shared key, so
        // configuration and memory stay in step.
        LicenseKeyStore.getInstance().saveToConfig(newLickey, getController());
        LicenseKeyStore.getInstance().loadFromConfig(licenseKey, getController());

        activeUserLimit = getUserLimit();
        // The registry is reloaded before startOrStopNode so the client limit check uses the new
        // key's context.
        clientRegistry.reload();
        startOrStopNode();

        getController().saveConfig();
        // Marks the server for an immediate connection after the license change.
        getController().getOSClient().getServer().markForImmediateConnect();

        logInfo("Automatically switched to better license: " + licenseKey
                + " / " + licenseKey.getDetails());
        updateLicenseModel();
        return true;
    }

    /**
     * Updates days valid, gb allowed and license key in the models.
     */
    private void updateLicenseModel() {
        // Only runs while the UI is open; headless runs and the period before the UI opens skip
        // it.
        if (getController().isUIOpen()) {
            LicenseModel model = getController().getUIController()
                    .getApplicationModel().getLicenseModel();
            model.getDaysValidModel().setValue(licenseKey.getDaysValid());
            // forcing update
            model.getLicenseKeyModel().setValue(null);
            model.getLicenseKeyModel().setValue(licenseKey);
            model.getGbAllowedModel().setValue(licenseKey.getGbAllowed());
        }
    }


    // internal classes **************************************

    public static class LicenseValidator {
        private LicenseActivationPlugin plugin;

        public LicenseValidator(LicenseActivationPlugin plugin) {
            this.plugin = plugin;
        }

        public boolean validate(LicenseKey key) {
            if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
                    .getValueBoolean(plugin.getController())) {
                return true;
            }
            // A key that is not set, or whose allowance is below the current local shared size,
            // fails regardless of its type.
            if (!key.isSet() || plugin.isStorageOverLimit(key)) {
                return false;
            }

            boolean confirmationNeeded = key.getType()
                    .isServer();
            // Without a server requirement, only non-server keys pass; with one, only server keys
            // pass. For example, a server key with licenseRequiresServer false is rejected.
            if (!plugin.isLicenseRequiresServer()) {
                return !confirmationNeeded;
            }
            return confirmationNeeded;
        }
    }

    /**
     * License checks and show popups.
     */
    private final class LicenseCheckTask extends TimerTask {
        @Override
        public void run() {
            // checkValid is called even when checking is disabled; its result is then overwritten
            // just below.
            boolean valid = licenseKey.checkValid();
            boolean expired = licenseKey.isExpired();

            if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
                    .getValueBoolean(getController())) {
                valid = true;
                expired = false;
                if (isFine()) {
                    logFine("License key check disabled");
                }
            } else {
                if (isFine()) {
                    logFine("Checking license key: " + licenseKey);
                }
            }

            // Refreshes the UI models on every run, so the days valid count stays current without
            // a key change.
            updateLicenseModel();

            boolean failed = false;

            // Run through checks
            if (!valid) {
                failed = true;
                if (expired) {
                    licenseListeners.onLicenseExpired(licenseKey);
                } else {
                    licenseListeners.onNoValidLicense(licenseKey);
                }
            }

            // Storage and validity are checked independently, so one run can fire both
            // onNoValidLicense and onStorageExceeded.
            if (isStorageLimitReached()) {
                failed = true;
                licenseListeners.onStorageExceeded(licenseKey);
            }
            // The client limit is only reported for a valid key, to avoid a second event when the
            // key itself already failed.
            if (valid && isClientLimitReached()) {
                failed = true;
                licenseListeners.onTooManyClients(licenseKey, clientRegistry);
            }

            // The node is only auto-started when nothing failed, it is not running, and
            // nodeStartEnabled is still true.
            if (!failed && !getController().getNodeManager().isStarted()
                    && nodeStartEnabled) {
                startOrStopNode();
            }
        }
    }

    /**
     * Handles failures in the event dispatch thread by stopping the node and showing the license
     * dialog page that fits the problem.
     */
    private final class UiLicenseListener implements LicenseListener {

        /**
         * Set while a dialog update runs, so a second update arriving in the meantime is dropped
         * rather than queued twice.
         */
        private boolean refreshing;
        private Action activationAction;
        /**
         * Counts dialog retries from failure callbacks. It is never reset, so after four automatic
         * dialogs, further failures only stop the node.
         */
        private int retryCount;

        public UiLicenseListener() {
            activationAction = new AbstractAction() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // The activation action bypasses retryDialog, so manual opening is not limited
                    // by retryCount.
                    scheduleDialogUpdate();
                }
            };
            retryCount = 0;
        }

        public Action getActivationAction() {
            return activationAction;
        }

        @Override
        public void onNoValidLicense(LicenseKey key0) {
            // When SERVER_CONNECT_NO_PASSWORD_ALLOWED is set, a switch is tried before the common
            // path below.
            if (ConfigurationEntry.SERVER_CONNECT_NO_PASSWORD_ALLOWED
                    .getValueBoolean(getController())) {
                if (switchToBetterLicense()) {
                    return;
                }
            }

            if (!switchToBetterLicense()) {
                stopNodeIfStarted();
                retryDialog();
            }
        }

        /**
         * Fired if license key has expired. Fires a node stop.
         */
        @Override
        public void onLicenseExpired(LicenseKey key0) {
            if (!switchToBetterLicense()) {
                stopNodeIfStarted();
                retryDialog();
            }
        }

        @Override
        public void onStorageExceeded(LicenseKey key0) {
            if (!switchToBetterLicense()) {
                stopNodeIfStarted();
                retryDialog();
            }
        }


        /**
         * Fired if license key is used by too many clients/installations.
         */
        @Override
        public void onTooManyClients(LicenseKey key0, ClientRegistry registry) {
            // Unlike the other callbacks, this one stops the node without first trying a license
            // switch.
            stopNodeIfStarted();
            retryDialog();
        }

        private void retryDialog() {
            // retryCount values 0 through 3 pass, so at most four dialogs are scheduled this way;
            // the fifth call onward returns immediately.
            if (retryCount > 3) {
                return;
            }
            retryCount++;
            scheduleDialogUpdate();
        }

        private void scheduleDialogUpdate() {
            // Checked both here and inside the runnable, since the flag may change between
            // scheduling and running on the UI thread.
            if (refreshing) {
                return;
            }
            Runnable o = new Runnable() {
                @Override
                public void run() {
                    if (refreshing) {
                        return;
                    }
                    refreshing = true;

                    try {
                        // A key that is not set leads to the registration or default page; only a
                        // set key reaches the limit and expiry pages.
                        boolean showDefaultLogin = licenseKey.isSet();
                        boolean expired = licenseKey.isExpired();
                        boolean storageExceeded = isStorageLimitReached();
                        boolean showWebReg = getLicenseDialog().getProvider()
                                .supportsWebRegistration();
                        boolean clientsExceeded = isClientLimitReached();

                        // Force update
                        getLicenseDialog().getLicenseKeyModel().setValue(null);

                        // Select page to show
                        if (!showDefaultLogin && showWebReg) {
                            getLicenseDialog().showWebRegistration();
                        } else if (!showDefaultLogin) {
                            getLicenseDialog().showDefault();
                        } else if (clientsExceeded) {
                            getLicenseDialog().showClientLimit();
                        } else if (storageExceeded) {
                            getLicenseDialog().showStorageLimit();
                        } else if (expired) {
                            getLicenseDialog().showExpired();
                        } else {
                            getLicenseDialog().showDefault();
                        }
                    } finally {
                        // Reset in finally so an exception from the dialog does not block all
                        // later updates.
                        refreshing = false;
                    }
                }
            };
            getController().getUIController().invokeLater(o);
        }

        @Override
        public boolean fireInEventDispatchThread() {
            // Returning true makes the listener proxy deliver these events on the Swing event
            // thread, which the dialog code needs.
            return true;
        }
    }

    /**
     * Used when no UI is enabled. Every event first tries a license switch and, if that fails,
     * logs the problem, prints it to stderr and stops the node.
     */
    private final class ConsoleLicenseListener implements LicenseListener {

        /**
         * No GUI found. Log message and stop node.
         */
        @Override
        public void onLicenseExpired(LicenseKey key0) {
            if (!switchToBetterLicense()) {
                reportAndShutdown("WARNING: License key expired on "
                        + key0.getExpirationDate());
            }
        }

        /**
         * No GUI found. Log message and stop node.
         */
        @Override
        public void onNoValidLicense(LicenseKey key0) {
            if (!switchToBetterLicense()) {
                reportAndShutdown("No valid license key found.");
            }
        }

        /**
         * No GUI found. Log message and stop node.
         */
        @Override
        public void onStorageExceeded(LicenseKey key0) {
            // The message shows the key's allowance in GB next to a freshly computed local shared
            // size.
            if (!switchToBetterLicense()) {
                reportAndShutdown("Total allowed managed size exceeded. "
                        + "Allowed GB by this license: " + key0.getGbAllowed() + ". "
                        + "Used: "
                        + Format.formatBytesShort(getLocalSharedSize()));
            }
        }

        /**
         * No GUI found. Log message and stop node.
         */
        @Override
        public void onTooManyClients(LicenseKey key0, ClientRegistry registry) {
            if (!switchToBetterLicense()) {
                reportAndShutdown("WARNING: License key used by too many computers: "
                        + registry.getClients());
            }
        }

        @Override
        public boolean fireInEventDispatchThread() {
            // Console handling does not touch Swing, so events are delivered on the calling
            // thread.
            return false;
        }

        /**
         * Writes the message to the severe log and, framed by separator lines, to stderr so it
         * stands out in console output, then stops the node if it is running.
         */
        private void reportAndShutdown(final String s) {
            logSevere(s);
            System.err.println("--------------------------------");
            System.err.println();
            System.err.println(s);
            System.err.println();
            System.err.println("--------------------------------");
            stopNodeIfStarted();
        }
    }
}

/*
 * Shows licence pages in one dialog window. Each show method builds its own components and passes
 * them to showPage. showPage creates the window on first use, stacks the current key label above
 * the parts, swaps the content pane, then packs and centres it. The key label follows
 * licenseKeyModel through a listener, so setting the model, as showPage and the Activate action
 * do, updates its text.
 */
package de.prinonor.powerfolder.pro.ui.loader;

import com.jgoodies.binding.value.ValueHolder;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.pro.loader.LicenseActivationPlugin;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseProvider;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Translation;

import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The licence dialog: one window whose page says what is wrong with the licence or lets the
 * user log in to the licence service. No Swing component is built before a page is shown, so
 * headless runs use it to fetch keys.
 */
public class LicenseDialog extends PFComponent {
    private final LicenseActivationPlugin plugin;
    private final ServerClient client;
    private final LicenseProvider provider;
    /** The key the dialog shows. */
    private final ValueHolder licenseKeyModel = new ValueHolder();
    /**
     * Null until the first showPage, then reused by every later page together with keyLabel.
     */
    private JDialog dialog;
    private JLabel keyLabel;

    public LicenseDialog(Controller controller, LicenseActivationPlugin plugin,
        ServerClient client)
    {
        super(controller);
        this.plugin = plugin;
        this.client = client;
        this.provider = new LicenseProvider(controller);
    }

    public LicenseProvider getProvider() {
        return provider;
    }

    public ValueHolder getLicenseKeyModel() {
        return licenseKeyModel;
    }

    /**
     * @return the key that the licence service has for the login, null if none.
     */
    public LicenseKey fetchLicense(String username, String password) {
        return provider.fetchLicense(username, password);
    }

    /**
     * The login page: "Activate" sets the client's login and switches to the best licence the
     * service has.
     */
    public void showDefault() {
        JTextField username = new JTextField(client.getUsername(), 20);
        JPasswordField password = new JPasswordField(20);
        JLabel result = new JLabel(" ");
        JButton activate = new JButton(Translation.get("license.dialog.activate"));
        // Stores the entered login on the client before asking the plugin to switch. It then
        // reloads the model from the plugin, so the label shows whichever key is current, switched
        // or not.
        activate.addActionListener(e -> {
            client.setLogin(username.getText(), password.getPassword());
            boolean switched = plugin.switchToBetterLicense();
            licenseKeyModel.setValue(plugin.getLicenseKey());
            result.setText(Translation.get(switched ? "license.dialog.activated"
                : "license.dialog.not_found"));
        });
        showPage("default", new JLabel(Translation.get("license.dialog.login")),
            new JLabel(Translation.get("license.dialog.username")), username,
            new JLabel(Translation.get("license.dialog.password")), password, activate, result);
    }

    public void showWebRegistration() {
        // Read-only field holding the configured registration address; its button goes back to the
        // login page.
        JTextField address = new JTextField(ConfigurationProEntry.LICENSE_REGISTER_URL
            .getValue(getController()));
        address.setEditable(false);
        JButton login = new JButton(Translation.get("license.dialog.to_login"));
        login.addActionListener(e -> showDefault());
        showPage("registration", new JLabel(Translation.get("license.dialog.register")),
            address, login);
    }

    public void showClientLimit() {
        // The message arguments are the key's client limit and the client list the registry loaded
        // last.
        showPage("clientLimit", new JLabel(Translation.get("license.dialog.client_limit",
            plugin.getLicenseKey().getMaxClients(), plugin.getClientRegistry().getClients())));
    }

    public void showStorageLimit() {
        // The message arguments are the allowed GB and the local shared size in short byte form.
        showPage("storageLimit", new JLabel(Translation.get("license.dialog.storage_limit",
            plugin.getLicenseKey().getGbAllowed(),
            Format.formatBytesShort(plugin.getLocalSharedSize()))));
    }

    public void showExpired() {
        showPage("expired", new JLabel(Translation.get("license.dialog.expired",
            plugin.getLicenseKey().getExpirationDate())));
    }

    /**
     * Shows the page below the current key; builds the window on first use.
     */
    private void showPage(String name, JComponent... parts) {
        // Window, label and model listener are made once; making them per page would add another
        // listener to the model each time.
        if (dialog == null) {
            dialog = new JDialog((Frame) null, Translation.get("license.dialog.title"));
            keyLabel = new JLabel();
            // A null value shows as empty text; otherwise the label shows the key's toString, such
            // as No licence key for an unset key.
            licenseKeyModel.addValueChangeListener(e -> keyLabel.setText(Objects.toString(
                e.getNewValue(), "")));
        }
        JPanel page = new JPanel(new GridLayout(0, 1, 4, 4));
        page.setName(name);
        page.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The one keyLabel moves into each new page, since adding a Swing component takes it out
        // of its previous parent.
        page.add(keyLabel);
        for (JComponent part : parts) {
            page.add(part);
        }
        // Reloads the plugin's current key, so the label is up to date even if the key changed
        // since the last page.
        licenseKeyModel.setValue(plugin.getLicenseKey());
        dialog.setContentPane(page);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // The dialog has no modality set, so this call returns at once rather than waiting for the
        // user.
        dialog.setVisible(true);
    }
}

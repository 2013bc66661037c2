/*
 * Builds the main Swing window on the event dispatch thread: a two-column grid pairs translated
 * labels with the licence values, followed by buttons that run the licence model's activation
 * action and open a PreferencesDialog. start only queues the build, so isOpen turns true some time
 * after start returns, once the frame is shown. Closing the window exits the whole program.
 */
package de.prinonor.powerfolder.ui;

import com.jgoodies.binding.value.ValueModel;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.ui.model.LicenseModel;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;
import de.prinonor.powerfolder.util.Translation;

import java.awt.GridLayout;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The Swing UI: the main window shows the licence and opens the licence dialog and the
 * preferences.
 */
public class UIController extends PFComponent {
    private final ApplicationModel applicationModel = new ApplicationModel();
    /**
     * Assigned only at the end of the queued build; volatile so that isOpen, called on another
     * thread, sees it.
     */
    private volatile JFrame mainFrame;

    public UIController(Controller controller) {
        super(controller);
    }

    /**
     * Opens the main window.
     */
    public void start() {
        invokeLater(() -> {
            LicenseModel model = applicationModel.getLicenseModel();
            // Zero rows lets the grid grow: each label and its value fill one row, and the two
            // buttons share the last row.
            JPanel panel = new JPanel(new GridLayout(0, 2, 8, 8));
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            addValue(panel, "main.license_key", model.getLicenseKeyModel());
            addValue(panel, "main.days_valid", model.getDaysValidModel());
            addValue(panel, "main.gb_allowed", model.getGbAllowedModel());
            JButton activate = new JButton(Translation.get("main.activate"));
            activate.addActionListener(e -> {
                // Read at click time, so the action may be set after the window exists; until then
                // a click does nothing.
                Action action = model.getActivationAction();
                if (action != null) {
                    action.actionPerformed(e);
                }
            });
            panel.add(activate);
            JButton preferences = new JButton(Translation.get("main.preferences"));
            preferences.addActionListener(e -> new PreferencesDialog(getController())
                .setVisible(true));
            panel.add(preferences);

            JFrame frame = new JFrame(Translation.get("main.title"));
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setContentPane(panel);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            mainFrame = frame;
        });
    }

    public boolean isOpen() {
        return mainFrame != null;
    }

    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    public ApplicationModel getApplicationModel() {
        return applicationModel;
    }

    /**
     * Adds a label and the value of the model, kept current.
     */
    private static void addValue(JPanel panel, String key, ValueModel model) {
        panel.add(new JLabel(Translation.get(key)));
        JLabel value = new JLabel(Objects.toString(model.getValue(), "-"));
        // Changes may be fired on any thread, so the label is updated through the event queue; a
        // null value shows as a dash, like the initial text.
        model.addValueChangeListener(e -> SwingUtilities.invokeLater(() -> value.setText(
            Objects.toString(e.getNewValue(), "-"))));
        panel.add(value);
    }
}

/*
 * Builds an ownerless dialog that lists every plugin from the controller's plugin manager as a row
 * of name and description. Rows whose plugin reports an options dialog also get a button that
 * opens it, with this dialog as parent. The plugin list is read once in the constructor, and the
 * caller must make the dialog visible.
 */
package de.prinonor.powerfolder.ui.preferences;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.util.Translation;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lists the plugins, with an "Options" button for those that have options.
 */
public class PreferencesDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    public PreferencesDialog(Controller controller) {
        super((Frame) null, Translation.get("preferences.title"));
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        for (AbstractPFPlugin plugin : controller.getPluginManager().getPlugins()) {
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
            row.add(new JLabel(plugin.getName() + ": " + plugin.getDescription()));
            if (plugin.hasOptionsDialog()) {
                JButton options = new JButton(Translation.get("preferences.options"));
                options.addActionListener(e -> plugin.showOptionsDialog(this));
                row.add(options);
            }
            panel.add(row);
        }
        setContentPane(panel);
        // Sizes the dialog to its rows before centering it on the screen.
        pack();
        setLocationRelativeTo(null);
    }
}

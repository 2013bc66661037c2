/*
 * Tests that a client started with the UI opens the licence dialog by itself when no key is set,
 * on a page chosen by the configuration. It also tests that the activation action and the first
 * options button in the preferences open the dialog again. Dialogs are found by polling the
 * visible windows for a JDialog whose content pane is named after the page.
 */
package de.prinonor.powerfolder.pro.ui.loader;

import static org.junit.Assert.assertNotNull;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ControllerStartTest;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence dialog as the UI opens it; needs a display.
 */
public class LicenseDialogTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void needDisplay() {
        // Without a display the test is skipped, not failed.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @After
    public void closeWindows() throws Exception {
        // Runs on the event thread and waits, so every window of this test is disposed before the
        // next test starts.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    /**
     * @return the visible dialog showing the page, after waiting up to 10 s.
     */
    private static JDialog awaitPage(String page) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<>();
        // 100 rounds of 100 ms give the 10 s; each round scans all windows on the event thread and
        // keeps the last match.
        for (int i = 0; i < 100 && found.get() == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isVisible() && window instanceof JDialog
                        && page.equals(((JDialog) window).getContentPane().getName()))
                    {
                        found.set((JDialog) window);
                    }
                }
            });
        }
        assertNotNull("No dialog shows " + page, found.get());
        return found.get();
    }

    @Test
    public void missingKeyOpensDialogOnPageThatFits() throws Exception {
        ControllerStartTest.start(dir, true);
        // Hidden so that it cannot match again; the second client, given a registration URL, must
        // open the registration page instead.
        awaitPage("default").setVisible(false);
        ControllerStartTest.start(dir, true, "license.register.url", "http://127.0.0.1/reg");
        awaitPage("registration");
    }

    @Test
    public void activationActionAndPreferencesOptionsOpenDialog() throws Exception {
        Controller controller = ControllerStartTest.start(dir, true);
        JDialog dialog = awaitPage("default");
        dialog.setVisible(false);
        SwingUtilities.invokeAndWait(() -> controller.getUIController().getApplicationModel()
            .getLicenseModel().getActivationAction()
            .actionPerformed(new ActionEvent(this, 0, "activate")));
        awaitPage("default").setVisible(false);

        SwingUtilities.invokeAndWait(() -> {
            PreferencesDialog preferences = new PreferencesDialog(controller);
            // Clicks the first button found in depth-first order; with the licence plugin first in
            // the plugin list, that is expected to be its options button.
            findButton(preferences.getContentPane()).doClick();
        });
        awaitPage("default");
    }

    private static JButton findButton(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton) {
                return (JButton) component;
            }
            if (component instanceof Container) {
                JButton button = findButton((Container) component);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}

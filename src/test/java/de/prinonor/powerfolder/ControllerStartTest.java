/*
 * Starts clients as the program does and checks the first start on a new configuration file. It
 * checks which plugins are loaded and in which order, that three of them are saved to the plugins
 * property, and that without a licence key the node manager stays stopped. A second start must
 * load the same plugins, leave the file byte for byte unchanged and refuse to start the node. The
 * static start helper is also used by the other tests.
 */
package de.prinonor.powerfolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.prinonor.powerfolder.pro.loader.LicenseActivationPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ControllerStartTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Starts a client as the program does, with a configuration of the key-value pairs.
     */
    public static Controller start(TemporaryFolder dir, boolean ui, String... keyValues)
        throws Exception
    {
        // newFile gives each call a fresh empty file, so every started client has its own
        // configuration.
        Path configFile = dir.newFile().toPath();
        Controller controller = new Controller(configFile, ui);
        // keyValues must come as key, value pairs; they are set before start, so start already
        // sees them.
        for (int i = 0; i < keyValues.length; i += 2) {
            controller.getConfig().setProperty(keyValues[i], keyValues[i + 1]);
        }
        controller.start();
        return controller;
    }

    private static String pluginClasses(Controller controller) {
        return controller.getPluginManager().getPlugins().stream()
            .map(p -> p.getClass().getSimpleName()).collect(Collectors.joining(","));
    }

    @Test
    public void startInstallsCompanionsOnceAndLeavesNodeStoppedWithoutKey() throws Exception {
        // The file does not exist yet; the reads below show that the first start must create it.
        Path configFile = dir.getRoot().toPath().resolve("client.config");
        Controller first = new Controller(configFile, false);
        first.start();

        String expected = "LicenseActivationPlugin,EncryptionPlugin,HttpConnectionPlugin,"
            + "DirectUdtPlugin,FileListWriterPlugin,ConnectOnDemandPlugin";
        assertEquals(expected, pluginClasses(first));
        Properties saved = new Properties();
        try (var in = Files.newBufferedReader(configFile)) {
            saved.load(in);
        }
        assertEquals(LicenseActivationPlugin.class.getName() + ","
            + EncryptionPlugin.class.getName() + "," + HttpConnectionPlugin.class.getName(),
            saved.getProperty("plugins"));
        assertFalse(first.getNodeManager().isStarted());

        byte[] afterFirst = Files.readAllBytes(configFile);
        Controller second = new Controller(configFile, false);
        second.start();
        assertEquals(expected, pluginClasses(second));
        assertArrayEquals(afterFirst, Files.readAllBytes(configFile));
        assertFalse(second.getNodeManager().isStarted());
        assertFalse(LicenseActivationPlugin.findLicensePlugin(second).isNodeStartAllowed());
    }
}

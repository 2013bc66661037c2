package de.prinonor.powerfolder.pro.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ControllerStartTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.LicenseServiceStub;

public class LicenseActivationPluginTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Started when the instance is built, hence the constructor that declares Exception; JUnit 4
     * builds one instance per test, so each test gets its own service, stopped afterwards.
     */
    private final LicenseServiceStub service = new LicenseServiceStub(0);

    public LicenseActivationPluginTest() throws Exception {
    }

    @After
    public void stopService() {
        service.stop();
    }

    private LicenseActivationPlugin start(String... keyValues) throws Exception {
        Controller controller = ControllerStartTest.start(dir, false, keyValues);
        return LicenseActivationPlugin.findLicensePlugin(controller);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void checkTaskReportsMissingKeyAfterRefusedSwitch() throws Exception {
        // The missing key is expected as a report on standard error, so the stream is swapped for
        // a buffer and restored in finally, even when an assertion fails.
        PrintStream stderr = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            LicenseActivationPlugin plugin = start("license.service.url", service.getUrl(),
                "license.service.username", "account", "license.service.password_obf",
                base64("secret"));
            // The configuration holds the password Base64-encoded, and the expected request
            // carries it decoded.
            String account = "action=fetch&username=account&password=secret";
            // Polls up to 100 times at 100 ms, about 10 s, because the fetch happens after start
            // returns.
            for (int i = 0; i < 100 && !service.requests.contains(account); i++) {
                Thread.sleep(100);
            }
            assertTrue(service.requests.contains(account));
            String report = "\n\nNo valid license key found.\n\n";
            for (int i = 0; i < 50 && !captured.toString().contains(report); i++) {
                Thread.sleep(100);
            }
            assertTrue(captured.toString().contains(report));
            assertFalse(plugin.getController().getNodeManager().isStarted());
        } finally {
            System.setErr(stderr);
        }
    }

    @Test
    public void switchAsksClientLoginThenServiceAccountAndKeepsKeyWhenRefused()
        throws Exception
    {
        LicenseActivationPlugin plugin = start("license.service.url", service.getUrl(),
            "server.connect.username", "client", "server.connect.password_obf", base64("pw"),
            "license.service.username", "account", "license.service.password_obf",
            base64("secret"));
        // With both logins configured, the client login must be tried first and the service
        // account second; false means that neither gave a better key.
        assertFalse(plugin.switchToBetterLicense());
        assertEquals("action=fetch&username=client&password=pw", service.requests.get(0));
        assertEquals("action=fetch&username=account&password=secret",
            service.requests.get(1));
        assertFalse(plugin.getLicenseKey().isSet());
    }

    @Test
    public void forgedKeysFromDirectoryAndConfigurationAreRefused() throws Exception {
        // Right fields, signed with a key pair that is not the licence's.
        String fields = "id=forged\ntype=CLIENT\nmaxusers=10\nmaxclients=5\ngballowed=0\n";
        // The key pair is generated on each run, so the signature cannot match any fixed licence
        // key, whatever the fields say.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update(fields.getBytes(StandardCharsets.UTF_8));
        String forged = fields + "signature="
            + Base64.getEncoder().encodeToString(signer.sign()) + "\n";
        // Offers the forged key also as a .key file in the working directory, next to a text file
        // that is no key; finally deletes both.
        Path keyFile = Files.writeString(Paths.get("x.key"), forged);
        Path notes = Files.writeString(Paths.get("notes.txt"), "just notes");
        try {
            LicenseActivationPlugin plugin = start("license.key", forged);
            // parse itself must reject the forged text, not only the start-up path.
            assertNull(LicenseKeyStore.getInstance().parse(forged));
            assertFalse(plugin.isLicenseValid());
            assertFalse(plugin.getLicenseKey().isSet());
            assertFalse(plugin.getController().getNodeManager().isStarted());
        } finally {
            Files.delete(keyFile);
            Files.delete(notes);
        }
    }

    @Test
    public void storageIsSummedOverAllFolders() throws Exception {
        // newFolder("b", "sub") creates b/sub, but the configuration names b, so 150 = 100 + 50
        // requires the file one level down to count.
        Path a = dir.newFolder("a").toPath();
        Path b = dir.newFolder("b", "sub").toPath();
        Files.write(a.resolve("one"), new byte[100]);
        Files.write(b.resolve("two"), new byte[50]);
        LicenseActivationPlugin plugin = start("folders", a + "," + b.getParent());
        assertEquals(150, plugin.getLocalSharedSize());
    }

    @Test
    public void userLimitFromConfigurationOverridesKey() throws Exception {
        LicenseActivationPlugin plugin = start("license.limit.user", "25");
        assertEquals(25, plugin.getUserLimit());
        assertTrue(plugin.hasActiveUserLimit());
        // Changed after start, so the limit must be read from the configuration at call time; 0
        // means no active limit.
        plugin.getController().getConfig().setProperty("license.limit.user", "0");
        assertFalse(plugin.hasActiveUserLimit());
    }
}

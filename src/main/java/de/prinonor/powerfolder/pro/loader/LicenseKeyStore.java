package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and stores licence keys. A key text has the lines id=, type=CLIENT|SERVER, maxusers=,
 * maxclients=, gballowed=, optionally expires=yyyy-MM-dd, and last signature=: Base64 of the
 * SHA256withECDSA signature of the UTF-8 text before that line. Only the public half of the
 * signing key is here.
 */
public final class LicenseKeyStore {
    private static final String SIGNATURE_LINE = "\nsignature=";
    private static final LicenseKeyStore INSTANCE = new LicenseKeyStore();

    private final PublicKey publicKey;

    private LicenseKeyStore() {
        try {
            publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEiZ1u6EFD3Qpc"
                    + "IvM3Ow+0z07pvIqW94K/N5bZqBmKKyGcIPNgkbfz4ww7QS1fHK2mccHSYEgETNYbvIGS585McQ==")));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static LicenseKeyStore getInstance() {
        return INSTANCE;
    }

    /**
     * @return the key of the text, null if it is no key or its signature fails.
     */
    public LicenseKey parse(String text) {
        if (text == null) {
            return null;
        }
        String keyText = text.replace("\r\n", "\n").strip();
        int signatureAt = keyText.lastIndexOf(SIGNATURE_LINE);
        if (signatureAt < 0) {
            return null;
        }
        String signed = keyText.substring(0, signatureAt + 1);
        Map<String, String> fields = new HashMap<>();
        for (String line : signed.split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                fields.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(signed.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(
                keyText.substring(signatureAt + SIGNATURE_LINE.length()).trim())))
            {
                return null;
            }
            String expires = fields.get("expires");
            return new LicenseKey(fields.get("id"), LicenseKey.Type.valueOf(fields.get("type")),
                Integer.parseInt(fields.get("maxusers")),
                Integer.parseInt(fields.get("maxclients")),
                Integer.parseInt(fields.get("gballowed")),
                expires != null ? LocalDate.parse(expires) : null, keyText);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /**
     * @return the key in the file, null if it holds none or cannot be read.
     */
    public LicenseKey readFile(Path file) {
        try {
            return parse(Files.readString(file));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Loads the key of the text into the key; text that is no valid key leaves it unset.
     */
    public void loadFromString(LicenseKey key, String text) {
        key.load(parse(text));
    }

    public void loadFromFile(LicenseKey key, Path file) {
        key.load(readFile(file));
    }

    public void loadFromConfig(LicenseKey key, Controller controller) {
        loadFromString(key, ConfigurationProEntry.LICENSE_KEY.getValue(controller));
    }

    public void saveToConfig(LicenseKey key, Controller controller) {
        ConfigurationProEntry.LICENSE_KEY.setValue(controller, key.getText());
    }
}

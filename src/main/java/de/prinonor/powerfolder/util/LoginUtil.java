package de.prinonor.powerfolder.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class LoginUtil {

    private LoginUtil() {
    }

    /**
     * @param obfuscated
     *            a password from the configuration: Base64 of its UTF-8 bytes
     * @return the password, null for null
     */
    public static char[] deobfuscate(String obfuscated) {
        if (obfuscated == null) {
            return null;
        }
        return new String(Base64.getDecoder().decode(obfuscated.trim()),
            StandardCharsets.UTF_8).toCharArray();
    }
}

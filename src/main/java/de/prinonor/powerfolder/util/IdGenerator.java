package de.prinonor.powerfolder.util;

import java.util.UUID;

public final class IdGenerator {

    private IdGenerator() {
    }

    /**
     * @return a new random id of 32 hex digits.
     */
    public static String makeId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

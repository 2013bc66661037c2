package de.prinonor.powerfolder.pro.loader;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * A licence key. LicenseKeyStore loads keys into an instance in place; an unset key has zeros.
 */
public class LicenseKey {

    public enum Type {
        CLIENT, SERVER;

        public boolean isServer() {
            return this == SERVER;
        }
    }

    private String id;
    private Type type = Type.CLIENT;
    private int maxUsers;
    private int maxClients;
    private int gbAllowed;
    private LocalDate expirationDate;
    private String text;

    public LicenseKey() {
    }

    LicenseKey(String id, Type type, int maxUsers, int maxClients, int gbAllowed,
        LocalDate expirationDate, String text)
    {
        this.id = id;
        this.type = type;
        this.maxUsers = maxUsers;
        this.maxClients = maxClients;
        this.gbAllowed = gbAllowed;
        this.expirationDate = expirationDate;
        this.text = text;
    }

    /**
     * Takes over the values of the other key; null unsets this key.
     */
    void load(LicenseKey other) {
        LicenseKey from = other != null ? other : new LicenseKey();
        id = from.id;
        type = from.type;
        maxUsers = from.maxUsers;
        maxClients = from.maxClients;
        gbAllowed = from.gbAllowed;
        expirationDate = from.expirationDate;
        text = from.text;
    }

    public boolean isSet() {
        return text != null;
    }

    /**
     * @return true if the key is set and not expired.
     */
    public boolean checkValid() {
        return isSet() && !isExpired();
    }

    public boolean isExpired() {
        return expirationDate != null && LocalDate.now().isAfter(expirationDate);
    }

    /**
     * @return the days until the key expires, -1 for a key that never expires, 0 for none.
     */
    public int getDaysValid() {
        if (!isSet()) {
            return 0;
        }
        if (expirationDate == null) {
            return -1;
        }
        return (int) Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), expirationDate));
    }

    public boolean hasUserLimit() {
        return maxUsers > 0;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public int getMaxClients() {
        return maxClients;
    }

    /**
     * @return the storage allowed in GB (2^30 bytes), 0 for unlimited.
     */
    public int getGbAllowed() {
        return gbAllowed;
    }

    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    String getText() {
        return text;
    }

    public String getDetails() {
        return type + ", " + maxUsers + " users, " + maxClients + " clients, " + gbAllowed
            + " GB, expires " + (expirationDate != null ? expirationDate : "never");
    }

    @Override
    public String toString() {
        return isSet() ? "Licence key " + id : "No licence key";
    }
}

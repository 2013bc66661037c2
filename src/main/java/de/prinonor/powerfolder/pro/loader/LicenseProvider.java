/*
 * Talks to the licence service at the configured URL. Each call POSTs a form body whose action
 * field names the operation, and the body of a 200 answer is the result. Any failure, whether no
 * URL is set, another status comes back or an IO error occurs, is logged and becomes null. Callers
 * turn that null into no key or an empty list.
 */
package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The client of the licence service at LICENSE_SERVICE_URL: form POSTs, answered 200 with the
 * result as text, anything else for a refusal.
 */
public class LicenseProvider extends PFComponent {

    public LicenseProvider(Controller controller) {
        super(controller);
    }

    /**
     * @return the key the service has for the login, null if none.
     */
    public LicenseKey fetchLicense(String username, String password) {
        // The parameters start with & because post prefixes them with action=, giving a body such
        // as action=fetch&username=a%40b&password=x.
        String answer = post("fetch", "&username=" + encode(username) + "&password="
            + encode(password));
        LicenseKey key = LicenseKeyStore.getInstance().parse(answer);
        // A null answer was already logged by post, so only an answer that is no key or fails its
        // signature check warns here.
        if (answer != null && key == null) {
            logWarning("Licence service answered no valid key for " + username);
        }
        return key;
    }

    /**
     * @return the clients the service lists for the key, one a line; empty if it lists none.
     */
    public List<String> getClients(String keyId, String clientId) {
        String answer = post("clients", "&id=" + encode(keyId) + "&client="
            + encode(clientId));
        // Blank lines are dropped, so an answer of A, B and a trailing empty line gives the list
        // [A, B].
        return answer == null ? List.of() : answer.lines().filter(StringUtils::isNotBlank)
            .collect(Collectors.toList());
    }

    public boolean supportsWebRegistration() {
        return ConfigurationProEntry.LICENSE_REGISTER_URL.hasValue(getController());
    }

    private static String encode(String value) {
        // Null becomes an empty value, so the parameter is still sent, as name= with nothing after
        // it.
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * @return the body of a 200 answer, else null.
     */
    private String post(String action, String parameters) {
        String url = ConfigurationProEntry.LICENSE_SERVICE_URL.getValue(getController());
        if (StringUtils.isBlank(url)) {
            logFine("No licence service set, not asked for " + action);
            return null;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(("action=" + action + parameters).getBytes(StandardCharsets.UTF_8));
            }
            // The status is read before the body because getInputStream throws for an error
            // status; this check avoids that.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logWarning("Licence service refused " + action + ": HTTP "
                    + conn.getResponseCode());
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            logWarning("Licence service " + url + " not reached: " + e);
            return null;
        }
    }
}

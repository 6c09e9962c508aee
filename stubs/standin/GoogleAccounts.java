// Stand-in: the device's Google accounts and the account chooser of Google Sign-In, for the
// GoogleSignIn stand-in. Tests add accounts; the chooser picks the most recently added one.
package standin;

import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GoogleAccounts {
    /** Action of GoogleSignInClient.getSignInIntent(); no activity answers it, a test does. */
    public static final String ACTION_SIGN_IN = "standin.google.SIGN_IN";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_ID_TOKEN = "idToken";

    private static final List<Map<String, Object>> accounts = new ArrayList<>();

    private GoogleAccounts() {}

    /** Adds a Google account to the device (a fresh numeric account id). */
    public static synchronized void add(String email, String displayName) {
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("id", String.valueOf(UUID.randomUUID().getMostSignificantBits() >>> 1));
        account.put("email", email);
        account.put("displayName", displayName);
        accounts.add(account);
    }

    /**
     * The result data the chooser returns for the chosen (most recently added) account: e-mail, id,
     * display name and a fresh id token, registered in the Store for the Auth stand-in. With no
     * account on the device the data holds none, as a cancelled chooser.
     */
    public static synchronized Intent chooserResult() {
        Intent data = new Intent();
        if (accounts.isEmpty()) return data;
        Map<String, Object> account = accounts.get(accounts.size() - 1);
        String idToken = UUID.randomUUID().toString();
        Store.putGoogleToken(idToken, new LinkedHashMap<>(account));
        data.putExtra(EXTRA_EMAIL, (String) account.get("email"));
        data.putExtra(EXTRA_ID, (String) account.get("id"));
        data.putExtra(EXTRA_DISPLAY_NAME, (String) account.get("displayName"));
        data.putExtra(EXTRA_ID_TOKEN, idToken);
        return data;
    }

    /** Removes every account (between tests). */
    public static synchronized void clear() {
        accounts.clear();
    }
}

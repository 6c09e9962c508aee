// Stand-in: the parameters the Firebase Remote Config stand-in serves, loaded from the classpath resource
// /com/google/firebase/remoteconfig/parameters.json (a flat JSON object). Tests may change them; the backend
// stand-in reads new_user_free_coins and reward_coin_increment here.
package standin;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteConfigParameters {
    private static final String RESOURCE = "/com/google/firebase/remoteconfig/parameters.json";
    private static Map<String, String> values;

    private RemoteConfigParameters() {}

    /** The parameter's value, or null when it is not set. */
    public static synchronized String get(String key) {
        if (values == null) reset();
        return values.get(key);
    }

    /** Sets a parameter; null removes it. */
    public static synchronized void set(String key, String value) {
        if (values == null) reset();
        if (value == null) values.remove(key); else values.put(key, value);
    }

    /** Reloads the parameters file, dropping changes made with set. */
    public static synchronized void reset() {
        Map<String, String> loaded = new LinkedHashMap<>();
        try (InputStream in = RemoteConfigParameters.class.getResourceAsStream(RESOURCE)) {
            if (in == null) throw new IllegalStateException("Missing resource " + RESOURCE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                loaded.put(key, String.valueOf(json.get(key)));
            }
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("Cannot read " + RESOURCE, e);
        }
        values = loaded;
    }
}

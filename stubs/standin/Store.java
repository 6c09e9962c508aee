// Stand-in: the one in-memory store behind the Firebase stand-ins (Firestore, Realtime Database,
// Storage, Auth) and the backend stand-in. The app only reads and listens; the backend writes.
// Safe for the backend's HTTP threads: every access holds the store's lock.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Store {
    private Store() {}

    /** Firestore documents by full path ("Users/u1", "Interactions/a/Matches/b"). */
    private static final Map<String, Map<String, Object>> documents = new TreeMap<>();
    /** Realtime Database root: nested maps of String, Long, Double, Boolean. */
    private static final Map<String, Object> tree = new TreeMap<>();
    /** Storage objects by path ("post_images/p1.jpg"). */
    private static final Map<String, byte[]> files = new TreeMap<>();
    /** Auth accounts by e-mail; each a map (uid, email, password, provider, displayName, ...). */
    private static final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    /** Google accounts by the id token the Google sign-in stand-in issued (id, email, displayName); Auth reads them. */
    private static final Map<String, Map<String, Object>> googleTokens = new LinkedHashMap<>();
    /** What went to a device or a mailbox no machine here has: notifications, e-mails, tokens. */
    private static final List<Map<String, Object>> log = new ArrayList<>();
    private static final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
    /** While set, the device has no network: the stand-ins' one-shot server reads fail (see online()). */
    public static volatile boolean offline;

    /** Throws as a server read does when the device is offline. */
    public static void online() throws java.io.IOException {
        if (offline) throw new java.io.IOException("UNAVAILABLE: the client is offline");
    }

    // ---- Firestore ----
    public static synchronized Map<String, Object> document(String path) {
        Map<String, Object> d = documents.get(path);
        return d == null ? null : new LinkedHashMap<>(d);
    }

    public static void setDocument(String path, Map<String, Object> data) {
        synchronized (Store.class) { documents.put(path, new LinkedHashMap<>(data)); }
        changed(path);
    }

    /** Merges fields into the document, creating it when absent. */
    public static void mergeDocument(String path, Map<String, Object> fields) {
        synchronized (Store.class) {
            documents.computeIfAbsent(path, k -> new LinkedHashMap<>()).putAll(fields);
        }
        changed(path);
    }

    public static void deleteDocument(String path) {
        boolean had;
        synchronized (Store.class) { had = documents.remove(path) != null; }
        if (had) changed(path);
    }

    /** The documents directly under a collection path, by document id. */
    public static synchronized Map<String, Map<String, Object>> collection(String collectionPath) {
        Map<String, Map<String, Object>> out = new TreeMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> e : documents.entrySet()) {
            String rest = e.getKey().startsWith(prefix) ? e.getKey().substring(prefix.length()) : null;
            if (rest != null && !rest.contains("/")) out.put(rest, new LinkedHashMap<>(e.getValue()));
        }
        return out;
    }

    // ---- Realtime Database ----
    @SuppressWarnings("unchecked")
    public static synchronized Object value(String path) {
        Object node = tree;
        for (String key : keys(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node == tree ? (tree.isEmpty() ? null : new TreeMap<>(tree)) : node;
    }

    /** Sets the node at the path; null removes it. */
    @SuppressWarnings("unchecked")
    public static void setValue(String path, Object value) {
        synchronized (Store.class) {
            String[] k = keys(path);
            Map<String, Object> node = tree;
            for (int i = 0; i < k.length - 1; i++) {
                Object child = node.get(k[i]);
                if (!(child instanceof Map)) {
                    if (value == null) return;
                    child = new TreeMap<String, Object>();
                    node.put(k[i], child);
                }
                node = (Map<String, Object>) child;
            }
            if (value == null) node.remove(k[k.length - 1]); else node.put(k[k.length - 1], value);
        }
        changed(path);
    }

    private static String[] keys(String path) {
        String p = path.replaceAll("^/+|/+$", "");
        return p.isEmpty() ? new String[0] : p.split("/+");
    }

    // ---- Storage ----
    public static synchronized byte[] file(String path) { return files.get(path); }

    public static void putFile(String path, byte[] bytes) {
        synchronized (Store.class) { files.put(path, bytes.clone()); }
        changed(path);
    }

    public static void deleteFile(String path) {
        synchronized (Store.class) { files.remove(path); }
        changed(path);
    }

    // ---- Auth ----
    /** The live account map of the address (lower-cased), or null. Callers hold the store's lock to change it. */
    public static synchronized Map<String, Object> account(String email) {
        return email == null ? null : accounts.get(email.toLowerCase());
    }

    public static synchronized Map<String, Object> accountByUid(String uid) {
        for (Map<String, Object> a : accounts.values()) if (a.get("uid").equals(uid)) return a;
        return null;
    }

    public static synchronized void putAccount(String email, Map<String, Object> account) {
        accounts.put(email.toLowerCase(), account);
    }

    public static synchronized void removeAccount(String email) { accounts.remove(email.toLowerCase()); }

    public static synchronized void putGoogleToken(String idToken, Map<String, Object> account) {
        googleTokens.put(idToken, account);
    }

    public static synchronized Map<String, Object> googleToken(String idToken) { return googleTokens.get(idToken); }

    // ---- log ----
    public static void log(String kind, Object payload) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("kind", kind);
        entry.put("payload", payload);
        synchronized (Store.class) { log.add(entry); }
        changed("log/" + kind);
    }

    /** The logged payloads of one kind, oldest first. */
    public static synchronized List<Object> logged(String kind) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : log) if (kind.equals(e.get("kind"))) out.add(e.get("payload"));
        return out;
    }

    // ---- change listeners (the stand-ins' snapshot and value listeners) ----
    public static void addListener(Consumer<String> listener) { listeners.add(listener); }

    public static void removeListener(Consumer<String> listener) { listeners.remove(listener); }

    private static void changed(String path) {
        for (Consumer<String> l : listeners) l.accept(path);
    }

    /** Empties the store (between tests); listeners stay. */
    public static synchronized void clear() {
        documents.clear(); tree.clear(); files.clear(); accounts.clear(); googleTokens.clear(); log.clear(); offline = false;
    }
}

// Stand-in: the app's Node backend (nodejscomm.ServerAPI's endpoints) and its translate endpoint
// (translate.TranslationAPI). A small HTTP server on 127.0.0.1 in the app's JVM that does each
// endpoint's work on standin.Store, the store the Firebase stand-ins read. Notifications and e-mails
// are only logged; translation is not done (the reply is "[lang] text").
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    private Backend() {}

    /** The system properties ServerEnvironment reads its two roots from. */
    public static final String ROOT_PROPERTY = "ldp.root_api_url";
    public static final String TRANSLATE_PROPERTY = "ldp.translate_api_url";

    /** Fields the app sends as Date.toString() text; stored as java.util.Date. */
    private static final Set<String> DATE_FIELDS = new HashSet<>(Arrays.asList(
            "userLastActivityTime", "userDateCreated", "userBirthDate", "userLastLiked",
            "matchEventTime", "postDateCreated", "randomerTimestamp"));

    private static final SecureRandom random = new SecureRandom();
    /** Server time in milliseconds, never the same twice: a real server's clock is finer, so its writes do not tie. */
    private static final AtomicLong clock = new AtomicLong();
    private static HttpServer server;

    /**
     * Starts the server on a free local port (once; later calls do nothing) and sets the system
     * properties ldp.root_api_url to http://127.0.0.1:PORT/ldp/ and ldp.translate_api_url to
     * http://127.0.0.1:PORT/. ServerEnvironment reads them when it is initialised, so call this
     * before ServerEnvironment is first loaded (before the app's first request).
     */
    public static synchronized void start() {
        if (server != null) return;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/", Backend::handle);
            // No executor: the one dispatcher thread runs the handlers one at a time, so a
            // handler's reads and writes on the Store are never interleaved with another's.
            // Started from a daemon thread, the dispatcher is a daemon too and never holds the JVM.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
        // Unlike a deployed backend's fixed address, these roots name a port picked anew at each
        // start, so they hold only for this JVM run.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty(ROOT_PROPERTY, base + "ldp/");
        System.setProperty(TRANSLATE_PROPERTY, base);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        int status;
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.startsWith("/ldp/") ? path.substring(5) : path.substring(1);
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            Store.log("request:" + name, body.toString());
            if (path.startsWith("/ldp/")) status = endpoint(name, body, reply);
            else if (path.equals("/translate")) status = translate(data(body), reply);
            else status = 404;
        } catch (IllegalArgumentException | JSONException e) {
            status = 400;
            reply = new JSONObject(Collections.singletonMap("error", String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
            status = 500;
            reply = new JSONObject(Collections.singletonMap("error", e.toString()));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** sendJSON wraps the payload as {senderId, data}; write-match-v2 comes flat. */
    private static JSONObject data(JSONObject body) {
        JSONObject d = body.optJSONObject("data");
        return d != null ? d : new JSONObject();
    }

    private static int endpoint(String name, JSONObject body, JSONObject reply) throws JSONException {
        JSONObject d = "write-match-v2".equals(name) ? body : data(body);
        String sender = d.optString("senderId", "").isEmpty() ? body.optString("senderId", "") : d.optString("senderId");
        Date now = new Date(clock.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
        switch (name) {
            case "update-profile": return updateProfile(d, body.optString("senderId", ""), now);
            case "update-last-login":
                mergeIfExists("Users/" + need(d, "userId"), kv("userLastActivityTime", now));
                break;
            case "update-device-token":
                Store.setValue("Tokens/" + need(d, "userId"), d.optString("deviceToken", ""));
                break;
            case "delete-profile": {
                String id = need(d, "userId");
                Store.deleteDocument("Users/" + id);
                Store.setValue("Tokens/" + id, null);
                Store.setValue("Coins/" + id, null);
                break;
            }
            case "set-premier-member":
                mergeIfExists("Users/" + need(d, "userId"), kv("userIsPremier", d.optBoolean("isPremierMember")));
                break;
            case "fs-dismiss-profile":
                countOnProfile(need(d, "userId"), "profileImpressions");
                break;
            case "write-match-v2": return writeMatch(d, sender, reply, now);
            case "set-match-as-read": {
                String[] ids = matchIds(d, sender);
                mergeIfExists("Interactions/" + ids[0] + "/Matches/" + ids[1], kv("matchIsRead", true));
                break;
            }
            case "dismiss-match": {
                String[] ids = matchIds(d, sender);
                Store.deleteDocument("Interactions/" + ids[0] + "/Matches/" + ids[1]);
                break;
            }
            case "write-message":
                if (blocked(d.optString("partnerId", ""), sender)) return 403;
                writeMessage(d, sender, now);
                break;
            case "reset-unread-count":
                mergeIfExists("Alerts/" + need(d, "userId") + "/Alert_Chats/" + need(d, "chatroomId"), kv("unreadCount", 0L));
                break;
            case "dismiss-chat":
                Store.deleteDocument("Alerts/" + need(d, "userId") + "/Alert_Chats/" + need(d, "chatroomId"));
                break;
            case "delete-message": {
                String tail = need(d, "chatroomId") + "/Messages/" + need(d, "messageId");
                Store.deleteDocument("Conversations/" + tail);
                Store.deleteDocument("Random_Chats/" + tail);
                break;
            }
            case "write-post": {
                Map<String, Object> post = map(d);
                post.putAll(kv("postDateCreated", now, "postLikeCount", 0L, "postCommentCount", 0L,
                        "recentLikeCount", 0L, "postUsersWhoLiked", new ArrayList<>()));
                Store.setDocument("Posts/" + need(d, "postId"), post);
                break;
            }
            case "delete-post": {
                String postId = need(d, "postId");
                Store.deleteDocument("Posts/" + postId);
                for (Map.Entry<String, Map<String, Object>> c : Store.collection("Post_Comments").entrySet())
                    if (postId.equals(c.getValue().get("commentPostId"))) Store.deleteDocument("Post_Comments/" + c.getKey());
                break;
            }
            case "delete-photo":
                Store.deleteFile(need(d, "imageDirectory") + "/" + need(d, "photoName"));
                break;
            case "register-post-like": registerPostLike(d); break;
            case "write-comment": {
                JSONObject c = object(d, "jsonObjectComment");
                Map<String, Object> comment = map(c);
                comment.put("commentTime", now);
                Store.setDocument("Post_Comments/" + need(c, "commentId"), comment);
                addToCount("Posts/" + need(c, "commentPostId"), "postCommentCount", 1);
                logPayloads(d);
                break;
            }
            case "delete-comment": {
                String path = "Post_Comments/" + need(d, "commentId");
                if (Store.document(path) != null) {
                    Store.deleteDocument(path);
                    addToCount("Posts/" + need(d, "postId"), "postCommentCount", -1);
                }
                break;
            }
            case "write-report": {
                Map<String, Object> report = map(d);
                report.put("reportDateCreated", now);
                Store.setDocument("Reports/" + need(d, "reportId"), report);
                break;
            }
            case "send-verification-request": {
                Map<String, Object> request = map(d);
                String id = d.optString("requestId", "").isEmpty() ? pushId() : need(d, "requestId");
                request.put("dateCreated", now);
                Store.setDocument("Verification/" + id, request);
                break;
            }
            case "block-user": {
                String path = "Blocks/" + id(sender) + "/" + need(d, "blockedUserId");
                if (Store.value(path) != null) return 502;
                Store.setValue(path, true);
                break;
            }
            case "claim-new-user-credits":
                if (Store.value("Coins/" + id(sender)) == null)
                    Store.setValue("Coins/" + sender, config("new_user_free_coins", 30));
                break;
            case "reward-credit":
                Store.setValue("Coins/" + id(sender), count(Store.value("Coins/" + sender)) + config("reward_coin_increment", 2));
                break;
            case "spend-credit": {
                Object coins = Store.value("Coins/" + id(sender));
                // No node yet: leave it absent, so claim-new-user-credits still applies.
                if (coins != null) Store.setValue("Coins/" + sender, Math.max(0L, count(coins) - 1));
                break;
            }
            case "enter-random-queue": {
                Map<String, Object> randomer = map(object(d, "jsonObjectRandomer"));
                String userId = need(d, "userId");
                randomer.putAll(kv("randomerUserId", userId, "randomerTimestamp", now, "randomerIsMatched", false));
                Store.setDocument("Random/" + userId, randomer);
                break;
            }
            case "set-randomer-matched":
                for (String path : randomDocuments(need(d, "randomerId")))
                    Store.mergeDocument(path, kv("randomerIsMatched", true, "randomerPartnerId", need(d, "partnerId")));
                break;
            case "delete-random-queue":
                for (String path : randomDocuments(need(d, "randomerId"))) Store.deleteDocument(path);
                if (d.optBoolean("isMatched") && !d.optString("chatroomId", "").isEmpty())
                    deleteRandomChat(need(d, "chatroomId"));
                break;
            default:
                return 404;
        }
        return 200;
    }

    /** Creates or merges Users/{userId}; 504 when the sent ad id is blacklisted. */
    private static int updateProfile(JSONObject d, String sender, Date now) throws JSONException {
        if (d.optString("userId", "").isEmpty()) d.put("userId", sender);
        String path = "Users/" + need(d, "userId");
        String adId = d.optString("userAdId", "");
        if (!adId.isEmpty() && Store.value("Blacklisted_Ad_Ids/" + adId) != null) return 504;
        Map<String, Object> user = map(d);
        user.remove("userDateCreated");
        if (Store.document(path) == null)
            user.putAll(kv("userDateCreated", now, "profileLikes", 0L, "profileImpressions", 0L, "profileScore", 0.0));
        user.put("userLastActivityTime", now);
        user.put("userIsDisabled", false);
        // The discovery query matches the lower-cased location preference.
        if (user.get("userConnectedLocationCode") instanceof String)
            user.put("userConnectedLocationCode", ((String) user.get("userConnectedLocationCode")).toLowerCase(Locale.ROOT));
        Store.mergeDocument(path, user);
        return 200;
    }

    /** A like or hello, or with matchIsMatched an accept: both users' copies, at server time. */
    private static int writeMatch(JSONObject d, String sender, JSONObject reply, Date now) throws JSONException {
        JSONObject m = object(d, "jsonObjectMatch");
        String a = need(m, "matchSenderId"), b = need(m, "matchRecipientId");
        String actor = sender.isEmpty() ? a : sender;
        if (blocked(actor.equals(a) ? b : a, actor)) return 403;
        Map<String, Object> user = Store.document("Users/" + actor);
        boolean disabled = user != null && Boolean.TRUE.equals(user.get("userIsDisabled"));
        reply.put("isProfileDisabled", disabled);
        if (disabled) return 200;
        Map<String, Object> match = map(m);
        match.put("matchEventTime", now);
        boolean isNewLike = !m.optBoolean("matchIsMatched") && !m.optBoolean("matchIsHello")
                && Store.document("Interactions/" + b + "/Matches/" + a) == null;
        Store.setDocument("Interactions/" + a + "/Matches/" + b, match);
        Store.setDocument("Interactions/" + b + "/Matches/" + a, match);
        if (isNewLike) countOnProfile(b, "profileLikes");
        logPayloads(d);
        return 200;
    }

    /** Whether the recipient has blocked the sender: then a like, hello or message to them is refused. */
    private static boolean blocked(String recipient, String sender) {
        return !recipient.isEmpty() && !sender.isEmpty() && Store.value("Blocks/" + id(recipient) + "/" + id(sender)) != null;
    }

    /** {own id, partner id} of a match payload; the own id is the envelope's sender. */
    private static String[] matchIds(JSONObject m, String sender) {
        String a = need(m, "matchSenderId"), b = need(m, "matchRecipientId");
        String me = sender.isEmpty() ? b : sender;
        return new String[] {id(me), me.equals(a) ? b : a};
    }

    private static void writeMessage(JSONObject d, String sender, Date now) {
        String room = need(d, "chatroomId");
        Map<String, Object> message = map(object(d, "jsonObjectMessage"));
        String messageId = message.get("messageId") instanceof String && !((String) message.get("messageId")).isEmpty()
                ? (String) message.get("messageId") : pushId();
        message.put("messageId", id(messageId));
        message.put("messageTime", now);
        boolean isRandom = Boolean.TRUE.equals(message.get("messageIsRandomChat"));
        Store.setDocument((isRandom ? "Random_Chats/" : "Conversations/") + room + "/Messages/" + messageId, message);
        logPayloads(d);
        // A random chat's history goes when a partner leaves, so it gets no chat preview.
        if (isRandom) return;
        preview(sender, room, d.optJSONObject("jsonObjectChatPreviewSelf"), message, false, now);
        preview(d.optString("partnerId", ""), room, d.optJSONObject("jsonObjectChatPreviewPartner"), message, true, now);
    }

    /** Upserts Alerts/{uid}/Alert_Chats/{room} from the sent preview, or updates an existing one. */
    private static void preview(String uid, String room, JSONObject sent, Map<String, Object> message, boolean unread, Date now) {
        if (uid.isEmpty()) return;
        String path = "Alerts/" + id(uid) + "/Alert_Chats/" + room;
        Map<String, Object> old = Store.document(path);
        if (sent == null && old == null) return;
        Map<String, Object> fields = sent != null ? map(sent)
                : kv("lastMessage", message.get("messageText"), "lastMessageType", message.get("messageType"));
        fields.putAll(kv("chatroomId", room, "lastMessageTime", now,
                "unreadCount", unread ? count(old == null ? null : old.get("unreadCount")) + 1 : 0L));
        Store.mergeDocument(path, fields);
    }

    private static void registerPostLike(JSONObject d) {
        String path = "Posts/" + need(d, "postId"), userId = need(d, "userId");
        Map<String, Object> post = Store.document(path);
        if (post == null) return;
        List<Object> liked = post.get("postUsersWhoLiked") instanceof List
                ? new ArrayList<>((List<?>) post.get("postUsersWhoLiked")) : new ArrayList<>();
        if (liked.contains(userId)) return;
        liked.add(userId);
        Store.mergeDocument(path, kv("postUsersWhoLiked", liked,
                "postLikeCount", count(post.get("postLikeCount")) + 1,
                "recentLikeCount", count(post.get("recentLikeCount")) + 1));
    }

    /** Adds one like or impression; profileScore = likes / (impressions + 1), the stand-in's rule. */
    private static void countOnProfile(String userId, String field) {
        String path = "Users/" + userId;
        Map<String, Object> user = Store.document(path);
        if (user == null) return;
        user.put(field, count(user.get(field)) + 1);
        long likes = count(user.get("profileLikes")), impressions = count(user.get("profileImpressions"));
        Store.mergeDocument(path, kv("profileLikes", likes, "profileImpressions", impressions,
                "profileScore", (double) likes / (impressions + 1)));
    }

    private static void addToCount(String path, String field, long delta) {
        Map<String, Object> doc = Store.document(path);
        if (doc != null) Store.mergeDocument(path, kv(field, Math.max(0L, count(doc.get(field)) + delta)));
    }

    private static void mergeIfExists(String path, Map<String, Object> fields) {
        if (Store.document(path) != null) Store.mergeDocument(path, fields);
    }

    private static List<String> randomDocuments(String randomerId) {
        List<String> paths = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : Store.collection("Random").entrySet())
            if (randomerId.equals(e.getValue().get("randomerUserId"))) paths.add("Random/" + e.getKey());
        return paths;
    }

    /** Oldest first, so a listener on the newest message never sees an older one become the newest. */
    private static void deleteRandomChat(String room) {
        List<Map.Entry<String, Map<String, Object>>> messages = new ArrayList<>(Store.collection("Random_Chats/" + room + "/Messages").entrySet());
        messages.sort((x, y) -> Long.compare(time(x.getValue().get("messageTime")), time(y.getValue().get("messageTime"))));
        for (Map.Entry<String, Map<String, Object>> e : messages)
            Store.deleteDocument("Random_Chats/" + room + "/Messages/" + e.getKey());
    }

    /** Notifications and e-mails would go to a device or a mailbox; here they are only logged. */
    private static void logPayloads(JSONObject d) {
        if (d.optJSONObject("jsonObjectNotification") != null) Store.log("notification", d.optJSONObject("jsonObjectNotification").toString());
        if (d.optJSONObject("jsonObjectEmail") != null) Store.log("email", d.optJSONObject("jsonObjectEmail").toString());
    }

    /** Not a translation (no such service here): "[" + target language + "] " + text. */
    private static int translate(JSONObject d, JSONObject reply) throws JSONException {
        reply.put("body", "[" + d.optString("targetLanguageCode", "") + "] " + d.optString("text", ""));
        return 200;
    }

    /** A Remote Config parameter as a whole number; the app's in-app default when unset. */
    private static long config(String key, long fallback) {
        try {
            return Long.parseLong(RemoteConfigParameters.get(key).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ---- JSON to stored values ----

    /** Integers as Long, decimals as Double, arrays as lists, the date fields as java.util.Date. */
    private static Map<String, Object> map(JSONObject o) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object v = DATE_FIELDS.contains(key) ? date(o.opt(key)) : value(o.opt(key));
            if (v != null) out.put(key, v);
        }
        return out;
    }

    private static Object value(Object v) {
        if (v instanceof Integer || v instanceof Long) return ((Number) v).longValue();
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof JSONObject) return map((JSONObject) v);
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(value(((JSONArray) v).opt(i)));
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }

    /** Date.toString() text, e.g. "Mon Jan 01 00:00:00 GMT 2024"; anything else is dropped. */
    private static Date date(Object v) {
        if (!(v instanceof String)) return null;
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse((String) v);
        } catch (ParseException e) {
            return null;
        }
    }

    private static long count(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    private static long time(Object v) {
        return v instanceof Date ? ((Date) v).getTime() : 0L;
    }

    private static Map<String, Object> kv(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            if (keysAndValues[i + 1] != null) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static JSONObject object(JSONObject o, String key) {
        JSONObject v = o.optJSONObject(key);
        if (v == null) throw new IllegalArgumentException("missing " + key);
        return v;
    }

    /** A non-empty id that is one path segment; otherwise the request is answered 400. */
    private static String need(JSONObject o, String key) {
        String v = o.optString(key, "");
        if (v.isEmpty()) throw new IllegalArgumentException("missing " + key);
        return id(v);
    }

    private static String id(String v) {
        if (v.isEmpty() || v.contains("/")) throw new IllegalArgumentException("bad id '" + v + "'");
        return v;
    }

    /** 20 alphanumerics, like the Firestore stand-in's auto ids. */
    private static String pushId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }
}

// Stand-in for the app's REST server (myALUMNI), used for local runs and tests.
// AlumniServer: the HTTP side (JDK com.sun.net.httpserver only) and one method per call the app makes
// (announcements, sign-in, feed, likes, comments, shares, reports, profile, friends, notifications and chat).
// Paths are served at the root: the app builds every URL as serverUrl + "path", serverUrl = baseUrl().
// Data lives in memory (Store), seeded from stubs/server/seed.txt at each start.
//
// Run from the project root:
//   javac -d target/stubserver stubs/server/stubserver/*.java && java -cp target/stubserver stubserver.AlumniServer 8080
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AlumniServer {

    static final String API_KEY = "YOUR_API_KEY";

    private final HttpServer server;
    private final ExecutorService pool;
    private final Store store;
    private final SecureRandom random = new SecureRandom();
    private volatile boolean verbose;

    /** An error answer: {"status":"failed","code":status,"message":message} with HTTP status = code. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, Object value) {
            return new Response(status, "application/json; charset=utf-8",
                    Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    private AlumniServer(HttpServer server, ExecutorService pool, Store store) {
        this.server = server;
        this.pool = pool;
        this.store = store;
    }

    /** Binds 127.0.0.1:port (0 = a free port), loads the seed data fresh and starts serving. */
    public static AlumniServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Store store = new Store("http://127.0.0.1:" + http.getAddress().getPort() + "/");
        try {
            store.load(Path.of(System.getProperty("stubserver.dir", "stubs/server")));
        } catch (IOException | RuntimeException e) {
            http.stop(0);
            throw e;
        }
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "alumni-stub");
            t.setDaemon(true);
            return t;
        });
        AlumniServer s = new AlumniServer(http, pool, store);
        http.createContext("/", s::handle);
        http.setExecutor(pool);
        http.start();
        return s;
    }

    public String baseUrl() {
        return store.base;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        AlumniServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.verbose = true;
        System.out.println(s.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Response r;
        String method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            String p = path.replaceAll("^/+|/+$", "");
            r = p.startsWith("pictures/") || p.startsWith("uploads/") || p.startsWith("share/")
                    ? file(method, p) : api(ex, method, p, params);
        } catch (ApiError e) {
            r = Response.json(e.status, error(e.status, e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = Response.json(500, error(500, "Server error: " + e));
        }
        if (verbose) System.out.println(method + " " + ex.getRequestURI() + " -> " + r.status);
        ex.getResponseHeaders().set("Content-Type", r.contentType);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    private static Map<String, Object> error(int code, String message) {
        return Json.obj("status", "failed", "code", code, "message", message);
    }

    private static Map<String, Object> ok(Object... more) {
        Map<String, Object> m = Json.obj("status", "success");
        m.putAll(Json.obj(more));
        return m;
    }

    /** Pictures (seed files and uploads) and the share page: public, no keys, query ignored. */
    private Response file(String method, String p) {
        if (!method.equals("GET")) throw new ApiError(405, "Method not allowed");
        synchronized (store) {
            if (p.startsWith("pictures/")) {
                byte[] b = store.pictureFiles.get(p.substring("pictures/".length()));
                if (b != null) return new Response(200, "image/png", b);
            } else if (p.startsWith("uploads/")) {
                Store.Upload u = store.uploads.get(p.substring("uploads/".length()));
                if (u != null) return new Response(200, u.contentType, u.bytes);
            } else {
                Store.Item it = store.items.get(toInt(p.substring("share/".length()), -1));
                if (it != null) {
                    String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                            + escapeHtml(it.title.isEmpty() ? "myALUMNI" : it.title) + "</title></head><body><h1>"
                            + escapeHtml(it.title) + "</h1>" + it.contentHtml + "</body></html>";
                    return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        throw new ApiError(404, "Not found");
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- keys and routing

    private static boolean absent(String header) {
        return header == null || header.isEmpty() || header.equals("null");
    }

    private Response api(HttpExchange ex, String m, String p, Map<String, String> q) {
        synchronized (store) {
            if (!API_KEY.equals(ex.getRequestHeaders().getFirst("apikey"))) {
                throw new ApiError(401, "Invalid API Key");
            }
            String[] s = p.split("/");
            if (p.equals("users/login")) {
                method(m, "POST");
                return Response.json(200, login(q));
            }
            String authkey = ex.getRequestHeaders().getFirst("authkey");
            Integer me = null;
            if (!absent(authkey)) {
                me = store.sessions.get(authkey);
                if (me == null || !store.users.containsKey(me)) throw new ApiError(401, "Invalid API Key");
            }
            return Response.json(200, route(m, s, p, q, me));
        }
    }

    private static void method(String actual, String wanted) {
        if (!actual.equals(wanted)) throw new ApiError(405, "Method not allowed");
    }

    private static int need(Integer me) {
        if (me == null) throw new ApiError(401, "Invalid API Key");
        return me;
    }

    private Object route(String m, String[] s, String p, Map<String, String> q, Integer me) {
        switch (s[0]) {
            case "posts":
                if (p.equals("posts/feeds")) { method(m, "GET"); return postFeeds(me); }
                if (p.equals("posts/comments")) { method(m, "POST"); return addComment(need(me), q); }
                if (s.length == 3 && s[2].equals("comments")) { method(m, "GET"); return comments(s[1]); }
                if (s.length == 3 && s[2].equals("share")) { method(m, "POST"); return share(need(me), s[1], "post_share"); }
                break;
            case "activities":
                if (p.equals("activities/favorites")) {
                    return m.equals("GET") ? likers(q) : like(need(me), q, m);
                }
                if (p.equals("activities/comments")) {
                    need(me);
                    if (m.equals("GET") || (m.equals("POST") && !q.containsKey("content"))) {
                        return comments(q.get("feed_id"));
                    }
                    method(m, "POST");
                    return addComment(me, q);
                }
                if (p.equals("activities/flags/add")) { method(m, "POST"); return flag(need(me), q); }
                if (p.equals("activities/myfeeds")) { method(m, "GET"); return myFeeds(need(me)); }
                if (p.equals("activities/add")) { method(m, "POST"); return addActivity(need(me), q); }
                if (s.length == 3 && s[2].equals("share")) { method(m, "POST"); return share(need(me), s[1], "activity_share"); }
                break;
            case "users":
                if (p.equals("users/search")) { method(m, "GET"); return search(need(me), q); }
                if (p.equals("users/picture")) { method(m, "POST"); return picture(need(me), q); }
                if (p.equals("users/profile")) { method(m, "POST"); return updateProfile(need(me), q); }
                if (p.equals("users/employment")) { method(m, "POST"); return updateEmployment(need(me), q); }
                if (p.equals("users/changepassword")) { method(m, "POST"); return changePassword(need(me), q); }
                if (s.length == 2) { method(m, "GET"); need(me); return store.profile(user(s[1])); }
                if (s.length == 3 && s[2].equals("friends")) { method(m, "GET"); need(me); return friendsOf(user(s[1])); }
                if (s.length == 3 && s[2].equals("profilefeeds")) { method(m, "GET"); return profileFeeds(need(me), user(s[1])); }
                break;
            case "friends":
                if (s.length == 1) { method(m, "GET"); return friends(need(me)); }
                if (s.length == 2) { method(m, "POST"); return friendship(need(me), s[1], q); }
                break;
            case "notifications":
                if (s.length == 1) { method(m, "GET"); return notifications(need(me)); }
                if (s.length == 2) { method(m, "PUT"); return readNotification(need(me), s[1]); }
                break;
            case "chats":
                if (s.length == 1) { method(m, "GET"); return chats(need(me)); }
                if (p.equals("chats/messages")) { method(m, "POST"); return sendMessage(need(me), q); }
                if (s.length == 4 && s[1].equals("friends") && s[3].equals("messages")) {
                    method(m, "GET");
                    return messages(need(me), user(s[2]));
                }
                break;
            default:
        }
        throw new ApiError(404, "Not found: " + p);
    }

    // ---------------------------------------------------------------- small helpers

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s == null ? "" : s.strip());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int intParam(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isBlank()) throw new ApiError(400, name + " is required");
        int n = toInt(v, Integer.MIN_VALUE);
        if (n == Integer.MIN_VALUE) throw new ApiError(400, name + " must be a number");
        return n;
    }

    private Store.User user(String id) {
        Store.User u = store.users.get(toInt(id, -1));
        if (u == null) throw new ApiError(404, "User not found");
        return u;
    }

    private Store.Item item(int id) {
        Store.Item it = store.items.get(id);
        if (it == null) throw new ApiError(404, "Feed not found");
        return it;
    }

    private static final Comparator<Object[]> NEWEST_FIRST = (x, y) -> {
        int c = ((String) y[0]).compareTo((String) x[0]);
        return c != 0 ? c : Long.compare(((Number) y[1]).longValue(), ((Number) x[1]).longValue());
    };

    // ---------------------------------------------------------------- E1 sign-in

    private Object login(Map<String, String> q) {
        String username = q.getOrDefault("username", "").strip();
        String password = q.getOrDefault("password", "");
        if (username.isEmpty() || password.isEmpty()) throw new ApiError(400, "Username and password are required");
        for (Store.User u : store.users.values()) {
            if ((u.username.equalsIgnoreCase(username) || u.email.equalsIgnoreCase(username))
                    && u.password.equals(password)) {
                byte[] b = new byte[16];
                random.nextBytes(b);
                StringBuilder token = new StringBuilder();
                for (byte x : b) token.append(String.format("%02x", x));
                store.sessions.put(token.toString(), u.id);
                return ok("message", "Login successful", "authkey", token.toString(), "user", store.authUser(u));
            }
        }
        throw new ApiError(401, "Invalid username or password");
    }

    // ---------------------------------------------------------------- feeds, likes, comments, shares

    private Object postFeeds(Integer me) {
        List<Object[]> rows = new ArrayList<>();
        for (Store.Item it : store.items.values()) {
            if (it.kind.equals("post")) rows.add(new Object[]{it.date, it.seq, store.feedItem(it, me, null)});
        }
        rows.sort(NEWEST_FIRST);
        List<Object> feeds = new ArrayList<>();
        for (Object[] r : rows) feeds.add(r[2]);
        return ok("feeds", feeds, "unread_message", me == null ? 0 : store.unreadMessages(me),
                "unread_notification", me == null ? 0 : store.unreadNotifications(me));
    }

    /** E3/E7: the comments of one item, oldest first; an unknown item has none. */
    private Object comments(String feedId) {
        int id = toInt(feedId, -1);
        List<Store.Comment> list = new ArrayList<>();
        for (Store.Comment c : store.comments) if (c.feedId == id) list.add(c);
        list.sort(Comparator.comparing((Store.Comment c) -> c.date).thenComparingInt(c -> c.id));
        List<Object> out = new ArrayList<>();
        for (Store.Comment c : list) out.add(store.comment(c));
        return out;
    }

    /** E4/E8: adds a comment and notifies the item's author (unless the author wrote it). */
    private Object addComment(int me, Map<String, String> q) {
        Store.Item it = item(intParam(q, "feed_id"));
        String content = q.getOrDefault("content", "");
        Store.Comment c = store.addComment(me, it.id, toInt(q.get("parent_id"), 0), content);
        if (it.authorId != me) store.addNotification(it.authorId, me, "update_reply", it.id);
        return ok("message", "Comment added", "id", c.id, "feed_id", it.id,
                "total_comments", store.totalComments(it.id));
    }

    private Object share(int me, String feedId, String kind) {
        Store.Item it = item(toInt(feedId, -1));
        Store.Share s = store.addShare(me, it.id, kind);
        return ok("message", "Shared", "id", s.id, "feed_id", it.id);
    }

    /** E6: status "1" likes, "0" unlikes; both idempotent. */
    private Object like(int me, Map<String, String> q, String m) {
        method(m, "POST");
        Store.Item it = item(intParam(q, "feed_id"));
        String status = q.getOrDefault("status", "").strip();
        if (!status.equals("1") && !status.equals("0")) throw new ApiError(400, "status must be 0 or 1");
        boolean has = store.liked(it.id, me);
        if (status.equals("1") && !has) {
            store.likes.add(new String[]{"" + it.id, "" + me, Store.now()});
        } else if (status.equals("0") && has) {
            store.likes.removeIf(l -> l[0].equals("" + it.id) && l[1].equals("" + me));
        }
        return ok("feed_id", it.id, "like_status", store.liked(it.id, me), "total_likes", store.totalLikes(it.id));
    }

    /** GET activities/favorites?feed_id=N: the users who liked item N, in the order they liked it (guests too). */
    private Object likers(Map<String, String> q) {
        int id = toInt(q.get("feed_id"), -1);
        List<Object> out = new ArrayList<>();
        for (String[] l : store.likes) {
            if (l[0].equals("" + id)) out.add(store.friend(store.users.get(Integer.parseInt(l[1]))));
        }
        return out;
    }

    private Object flag(int me, Map<String, String> q) {
        Store.Item it = item(intParam(q, "feed_id"));
        store.flags.add(me + ":" + it.id);
        return ok("message", "Reported");
    }

    private Object myFeeds(int me) {
        return ok("feeds", store.userFeed(me, me), "total_friends", store.friendsOf(me).size(),
                "gallery", store.gallery(me));
    }

    private Object addActivity(int me, Map<String, String> q) {
        String content = q.getOrDefault("content", "");
        if (content.isBlank()) throw new ApiError(400, "Content is required");
        Store.Item it = store.addActivity(me, content);
        return ok("message", "Activity added", "id", it.id);
    }

    // ---------------------------------------------------------------- users and profile

    private Object search(int me, Map<String, String> q) {
        String k = q.getOrDefault("keyword", "").strip().toLowerCase();
        List<Store.User> found = new ArrayList<>();
        if (!k.isEmpty()) {
            for (Store.User u : store.users.values()) {
                if (u.id != me && (u.name.toLowerCase().contains(k) || u.nicename.toLowerCase().contains(k))) {
                    found.add(u);
                }
            }
        }
        found.sort(Comparator.comparing(u -> u.name.toLowerCase()));
        List<Object> out = new ArrayList<>();
        for (Store.User u : found) out.add(store.friend(u));
        return out;
    }

    /** POST users/picture: picture = Base64 of the image bytes; kept in memory and served under uploads/. */
    private Object picture(int me, Map<String, String> q) {
        String raw = q.getOrDefault("picture", "");
        int comma = raw.indexOf(',');
        if (raw.startsWith("data:") && comma > 0) raw = raw.substring(comma + 1);
        // A '+' that arrived unencoded became a space; line breaks are allowed (MIME style).
        String b64 = raw.replace(' ', '+').replaceAll("[\\r\\n\\t]", "");
        if (b64.isEmpty()) throw new ApiError(400, "Picture is required");
        byte[] bytes;
        try {
            bytes = (b64.indexOf('-') >= 0 || b64.indexOf('_') >= 0 ? Base64.getUrlDecoder() : Base64.getDecoder())
                    .decode(b64);
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "Picture is not valid Base64");
        }
        if (bytes.length == 0) throw new ApiError(400, "Picture is required");
        String ext = "png", type = "image/png";
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            ext = "jpg";
            type = "image/jpeg";
        } else if (bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            ext = "gif";
            type = "image/gif";
        } else if (bytes.length > 11 && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P') {
            ext = "webp";
            type = "image/webp";
        }
        Store.User u = store.users.get(me);
        u.picture = store.addUpload(bytes, ext, type);
        return ok("message", "Picture updated", "picture_url", store.pictureUrl(u.picture));
    }

    /** E13: updates the keys that were sent, verbatim. */
    private Object updateProfile(int me, Map<String, String> q) {
        Store.User u = store.users.get(me);
        if ((q.containsKey("nicename") && q.get("nicename").isBlank())
                || (q.containsKey("email") && q.get("email").isBlank())) {
            throw new ApiError(400, "Nicename and email cannot be empty");
        }
        if (q.containsKey("nicename")) u.nicename = q.get("nicename");
        if (q.containsKey("email")) u.email = q.get("email");
        for (String k : Store.PROFILE_KEYS) if (q.containsKey(k)) u.profile.put(k, q.get(k));
        return ok("message", "Profile updated", "user", store.authUser(u));
    }

    /** E14: replaces the employment record wholesale; its status is the user's emp_status. */
    private Object updateEmployment(int me, Map<String, String> q) {
        Store.User u = store.users.get(me);
        for (String k : Store.EMPLOYMENT_KEYS) u.employment.put(k, q.getOrDefault(k, ""));
        return ok("message", "Employment updated");
    }

    private Object changePassword(int me, Map<String, String> q) {
        Store.User u = store.users.get(me);
        String oldPassword = q.getOrDefault("old_password", "");
        String newPassword = q.getOrDefault("new_password", "");
        if (oldPassword.isEmpty() || newPassword.isEmpty()) {
            throw new ApiError(400, "Old and new password are required");
        }
        if (!u.password.equals(oldPassword)) throw new ApiError(400, "Old password is incorrect");
        if (newPassword.length() < 8) throw new ApiError(400, "New password must be at least 8 characters");
        u.password = newPassword;
        return ok("message", "Password changed");
    }

    // ---------------------------------------------------------------- friends

    private Object friendsOf(Store.User u) {
        List<Object> out = new ArrayList<>();
        for (Store.User f : store.friendsOf(u.id)) out.add(store.friend(f));
        return out;
    }

    /** {friend_status, friend_request} of other as the caller sees it: -1 none, 0 pending, 1 friends; true when other asked. */
    private Object[] relation(int me, int other) {
        Store.Friendship f = store.friendship(me, other);
        if (f == null) return new Object[]{-1, false};
        if (f.accepted) return new Object[]{1, false};
        return new Object[]{0, f.requester == other};
    }

    private Object profileFeeds(int me, Store.User u) {
        Object[] rel = relation(me, u.id);
        return ok("friend_status", rel[0], "friend_request", rel[1], "feeds", store.userFeed(u.id, me),
                "total_friends", store.friendsOf(u.id).size(), "gallery", store.gallery(u.id));
    }

    private Object friends(int me) {
        List<Object> requests = new ArrayList<>();
        for (Store.Friendship f : store.friendships) {
            if (!f.accepted && f.addressee == me) requests.add(store.friend(store.users.get(f.requester)));
        }
        return ok("request_friends", requests, "friends", friendsOf(store.users.get(me)));
    }

    /** E19-E22: friends/add, accept, reject (refuse or cancel a pending request), withdraw (unfriend). */
    private Object friendship(int me, String action, Map<String, String> q) {
        if (!List.of("add", "accept", "reject", "withdraw").contains(action)) throw new ApiError(404, "Not found");
        Store.User other = store.users.get(intParam(q, "friend_id"));
        if (other == null) throw new ApiError(404, "User not found");
        if (other.id == me) throw new ApiError(400, "You cannot be your own friend");
        Store.Friendship f = store.friendship(me, other.id);
        String message;
        switch (action) {
            case "add":
                if (f == null) {
                    f = new Store.Friendship();
                    f.requester = me;
                    f.addressee = other.id;
                    f.date = Store.now();
                    store.friendships.add(f);
                }
                message = f.accepted ? "Already friends" : "Friend request sent";
                break;
            case "accept":
                if (f == null || (!f.accepted && f.requester == me)) {
                    throw new ApiError(400, "No friend request from this user");
                }
                f.accepted = true;
                message = "Friend request accepted";
                break;
            case "reject":
                if (f != null && f.accepted) throw new ApiError(400, "Already friends");
                store.friendships.remove(f);
                message = "Friend request removed";
                break;
            default: // withdraw
                if (f != null && !f.accepted) throw new ApiError(400, "Not friends yet");
                store.friendships.remove(f);
                message = "Friend removed";
        }
        Object[] rel = relation(me, other.id);
        return ok("message", message, "friend_status", rel[0], "friend_request", rel[1]);
    }

    // ---------------------------------------------------------------- notifications

    private Object notifications(int me) {
        List<Object[]> rows = new ArrayList<>();
        for (Store.Notification n : store.notifications) {
            if (n.recipient == me) rows.add(new Object[]{n.date, n.id, store.notification(n)});
        }
        rows.sort(NEWEST_FIRST);
        List<Object> out = new ArrayList<>();
        for (Object[] r : rows) out.add(r[2]);
        return ok("notifications", out, "unread_message", store.unreadMessages(me),
                "unread_notification", store.unreadNotifications(me));
    }

    /** E24: marks one of the caller's notifications read; an unknown id is answered the same. */
    private Object readNotification(int me, String id) {
        int nid = toInt(id, -1);
        for (Store.Notification n : store.notifications) {
            if (n.id == nid && n.recipient == me) n.isNew = false;
        }
        return ok("message", "Notification read", "unread_notification", store.unreadNotifications(me));
    }

    // ---------------------------------------------------------------- chat

    private Object chats(int me) {
        List<Object[]> rows = new ArrayList<>();
        for (Store.ChatThread t : store.threads) {
            if (t.a != me && t.b != me) continue;
            Store.Message last = null;
            int total = 0, unread = 0;
            for (Store.Message msg : store.messages) {
                if (msg.threadId != t.id) continue;
                total++;
                if (msg.recipient == me && !msg.read) unread++;
                if (last == null || msg.date.compareTo(last.date) > 0
                        || (msg.date.equals(last.date) && msg.id > last.id)) {
                    last = msg;
                }
            }
            if (last == null) continue;
            Map<String, Object> lastJson = Json.obj("id", last.id, "thread_id", t.id,
                    "type", last.sender == me ? "sent" : "inbox", "subject", last.subject, "message", last.text,
                    "date_sent", last.date);
            Store.User other = store.users.get(t.a == me ? t.b : t.a);
            rows.add(new Object[]{last.date, last.id, Json.obj("thread_id", t.id, "user", store.userRef(other),
                    "last_message", lastJson, "total_unread", unread, "total", total)});
        }
        rows.sort(NEWEST_FIRST);
        List<Object> out = new ArrayList<>();
        for (Object[] r : rows) out.add(r[2]);
        return out;
    }

    /** E26: the thread is found (or made) by the pair; thread_id is not needed. Empty text is allowed. */
    private Object sendMessage(int me, Map<String, String> q) {
        Store.User to = store.users.get(intParam(q, "recipient_id"));
        if (to == null) throw new ApiError(404, "User not found");
        if (to.id == me) throw new ApiError(400, "You cannot send a message to yourself");
        Store.Message msg = store.addMessage(me, to.id, q.getOrDefault("content", ""));
        return ok("message", "Message sent", "id", msg.id, "thread_id", msg.threadId);
    }

    /** E27: the messages between the caller and {uid}, oldest first; those to the caller become read. */
    private Object messages(int me, Store.User other) {
        Store.ChatThread t = store.thread(me, other.id, false);
        List<Store.Message> list = new ArrayList<>();
        if (t != null) for (Store.Message msg : store.messages) if (msg.threadId == t.id) list.add(msg);
        list.sort(Comparator.comparing((Store.Message msg) -> msg.date).thenComparingInt(msg -> msg.id));
        List<Object> out = new ArrayList<>();
        for (Store.Message msg : list) {
            out.add(store.chatMessage(msg, me));
            if (msg.recipient == me) msg.read = true;
        }
        return out;
    }
}

// Stand-in for the app's REST server (myALUMNI), used for local runs and tests.
// Store: the in-memory data (seeded from seed.txt at start), the lookups the calls need, and the JSON
// shapes the app reads. Callers hold the Store's lock (synchronized) around every use.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final String[] PROFILE_KEYS = {"gender", "race", "dob", "marital_status", "address", "postcode",
            "state", "parlimen", "dun", "house_phone", "mobile_phone"};
    static final String[] EDUCATION_KEYS = {"institution", "course", "level", "year"};
    static final String[] EMPLOYMENT_KEYS = {"status", "agriculture", "field", "project_size", "org_name",
            "position", "salary", "address", "postcode", "state", "phone_number", "fax_number", "email",
            "marketing", "study_duration", "study_level", "nojob_reason"};
    /** Keys the app matches against spinner items: an empty value is left out rather than sent as "". */
    static final Set<String> SPINNER_KEYS = Set.of("marital_status", "state", "parlimen", "dun");
    static final Set<String> EMPLOYMENT_SPINNER_KEYS = Set.of("status", "agriculture", "salary", "state",
            "study_level", "nojob_reason");

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class User {
        int id;
        String username, password, name, nicename, email;
        String picture = ""; // "" = default avatar, "x.png" = pictures/x.png, "uploads/x" = an upload
        final Map<String, String> profile = new HashMap<>();
        final Map<String, String> education = new HashMap<>();
        final Map<String, String> employment = new HashMap<>();

        String empStatus() {
            return employment.getOrDefault("status", "");
        }
    }

    /** An announcement (kind "post") or an activity (kind "activity"); one id space for both. */
    static final class Item {
        int id, authorId;
        long seq;
        String kind, type, title = "", content = "", contentHtml = "", date;
        final List<String> pictures = new ArrayList<>();
    }

    static final class Comment {
        int id, feedId, userId, parentId;
        String content, date;
    }

    static final class Share {
        int id, userId, feedId;
        long seq;
        String kind, date;
    }

    static final class Friendship {
        int requester, addressee;
        boolean accepted;
        String date;
    }

    static final class Notification {
        int id, recipient, actor, itemId;
        boolean isNew;
        String componentName, componentAction, date;
    }

    static final class ChatThread {
        int id, a, b;
    }

    static final class Message {
        int id, threadId, sender, recipient;
        boolean read;
        String subject = "", text, date;
    }

    static final class Upload {
        final byte[] bytes;
        final String contentType;

        Upload(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    final String base; // "http://127.0.0.1:<port>/"
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Item> items = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<String[]> likes = new ArrayList<>(); // {feedId, userId, date}
    final List<Share> shares = new ArrayList<>();
    final Set<String> flags = new HashSet<>(); // "userId:feedId"
    final List<Friendship> friendships = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    final List<ChatThread> threads = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, byte[]> pictureFiles = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    private int nextItem = 1, nextComment = 1, nextShare = 1, nextNotification = 1, nextThread = 1,
            nextMessage = 1, nextUpload = 1;
    private long nextSeq = 1;

    Store(String base) {
        this.base = base;
    }

    static String now() {
        return LocalDateTime.now().format(DATE);
    }

    // ---------------------------------------------------------------- seed loading

    /** Reads the seed file (line-based: "type key=value|key=value|...") and the pictures folder. */
    void load(Path dir) throws IOException {
        Path pictures = dir.resolve("pictures");
        try (var files = Files.list(pictures)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (p.getFileName().toString().endsWith(".png")) {
                    pictureFiles.put(p.getFileName().toString(), Files.readAllBytes(p));
                }
            }
        }
        if (!pictureFiles.containsKey("default.png")) {
            throw new IOException("missing " + pictures.resolve("default.png"));
        }
        List<String> lines = Files.readAllLines(dir.resolve("seed.txt"), StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            String type = sp < 0 ? line : line.substring(0, sp);
            Map<String, String> f = new LinkedHashMap<>();
            if (sp > 0) {
                for (String part : line.substring(sp + 1).split("\\|")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) f.put(part.substring(0, eq).strip(), part.substring(eq + 1));
                }
            }
            try {
                seedRecord(type, f);
            } catch (RuntimeException e) {
                throw new IOException("seed.txt line " + (n + 1) + ": " + e.getMessage(), e);
            }
        }
    }

    private static String req(Map<String, String> f, String key) {
        String v = f.get(key);
        if (v == null) throw new IllegalArgumentException("missing " + key);
        return v;
    }

    private static int reqInt(Map<String, String> f, String key) {
        return Integer.parseInt(req(f, key).strip());
    }

    private String seedPicture(String name) {
        if (!pictureFiles.containsKey(name)) throw new IllegalArgumentException("no picture " + name);
        return name;
    }

    private void seedRecord(String type, Map<String, String> f) {
        switch (type) {
            case "user": {
                User u = new User();
                u.id = reqInt(f, "id");
                u.username = req(f, "username");
                u.password = req(f, "password");
                u.name = req(f, "name");
                u.nicename = req(f, "nicename");
                u.email = req(f, "email");
                if (!f.getOrDefault("picture", "").isEmpty()) u.picture = seedPicture(f.get("picture"));
                for (String k : PROFILE_KEYS) u.profile.put(k, f.getOrDefault(k, ""));
                for (String k : EDUCATION_KEYS) u.education.put(k, f.getOrDefault("edu." + k, ""));
                for (String k : EMPLOYMENT_KEYS) u.employment.put(k, f.getOrDefault("emp." + k, ""));
                users.put(u.id, u);
                break;
            }
            case "friend": {
                Friendship fr = new Friendship();
                fr.requester = user(reqInt(f, "requester")).id;
                fr.addressee = user(reqInt(f, "addressee")).id;
                fr.accepted = "1".equals(req(f, "status"));
                fr.date = req(f, "date");
                friendships.add(fr);
                break;
            }
            case "post":
            case "activity": {
                Item it = new Item();
                it.id = reqInt(f, "id");
                it.authorId = user(reqInt(f, "user")).id;
                it.kind = type;
                it.type = type.equals("post") ? "announcement" : f.getOrDefault("type", "activity_update");
                it.title = f.getOrDefault("title", "");
                it.content = req(f, "content");
                it.contentHtml = f.getOrDefault("html", it.content);
                if (!f.getOrDefault("picture", "").isEmpty()) it.pictures.add(seedPicture(f.get("picture")));
                it.date = req(f, "date");
                it.seq = nextSeq++;
                items.put(it.id, it);
                nextItem = Math.max(nextItem, it.id + 1);
                break;
            }
            case "comment": {
                Comment c = new Comment();
                c.id = reqInt(f, "id");
                c.feedId = item(reqInt(f, "feed")).id;
                c.userId = user(reqInt(f, "user")).id;
                c.content = req(f, "content");
                c.date = req(f, "date");
                comments.add(c);
                nextComment = Math.max(nextComment, c.id + 1);
                break;
            }
            case "like":
                likes.add(new String[]{"" + item(reqInt(f, "feed")).id, "" + user(reqInt(f, "user")).id,
                        req(f, "date")});
                break;
            case "share": {
                Share s = addShare(user(reqInt(f, "user")).id, item(reqInt(f, "feed")).id, req(f, "kind"));
                s.date = req(f, "date");
                break;
            }
            case "message": {
                Message m = addMessage(user(reqInt(f, "from")).id, user(reqInt(f, "to")).id, req(f, "content"));
                m.id = reqInt(f, "id");
                nextMessage = Math.max(nextMessage, m.id + 1);
                m.date = req(f, "date");
                m.read = "1".equals(f.getOrDefault("read", "0"));
                break;
            }
            case "notification": {
                Notification no = addNotification(user(reqInt(f, "to")).id, user(reqInt(f, "from")).id,
                        req(f, "action"), item(reqInt(f, "item")).id);
                no.id = reqInt(f, "id");
                nextNotification = Math.max(nextNotification, no.id + 1);
                no.isNew = "1".equals(req(f, "new"));
                no.date = req(f, "date");
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record type " + type);
        }
    }

    private User user(int id) {
        User u = users.get(id);
        if (u == null) throw new IllegalArgumentException("no user " + id);
        return u;
    }

    private Item item(int id) {
        Item it = items.get(id);
        if (it == null) throw new IllegalArgumentException("no item " + id);
        return it;
    }

    // ---------------------------------------------------------------- changes

    Item addActivity(int userId, String content) {
        Item it = new Item();
        it.id = nextItem++;
        it.authorId = userId;
        it.kind = "activity";
        it.type = "activity_update";
        it.content = content;
        it.contentHtml = content;
        it.date = now();
        it.seq = nextSeq++;
        items.put(it.id, it);
        return it;
    }

    Comment addComment(int userId, int feedId, int parentId, String content) {
        Comment c = new Comment();
        c.id = nextComment++;
        c.feedId = feedId;
        c.userId = userId;
        c.parentId = parentId;
        c.content = content;
        c.date = now();
        comments.add(c);
        return c;
    }

    Share addShare(int userId, int feedId, String kind) {
        Share s = new Share();
        s.id = nextShare++;
        s.userId = userId;
        s.feedId = feedId;
        s.kind = kind;
        s.date = now();
        s.seq = nextSeq++;
        shares.add(s);
        return s;
    }

    Notification addNotification(int recipient, int actor, String action, int itemId) {
        Notification n = new Notification();
        n.id = nextNotification++;
        n.recipient = recipient;
        n.actor = actor;
        n.componentName = "activity";
        n.componentAction = action;
        n.itemId = itemId;
        n.isNew = true;
        n.date = now();
        notifications.add(n);
        return n;
    }

    ChatThread thread(int a, int b, boolean create) {
        for (ChatThread t : threads) {
            if ((t.a == a && t.b == b) || (t.a == b && t.b == a)) return t;
        }
        if (!create) return null;
        ChatThread t = new ChatThread();
        t.id = nextThread++;
        t.a = a;
        t.b = b;
        threads.add(t);
        return t;
    }

    Message addMessage(int sender, int recipient, String text) {
        Message m = new Message();
        m.id = nextMessage++;
        m.threadId = thread(sender, recipient, true).id;
        m.sender = sender;
        m.recipient = recipient;
        m.text = text;
        m.date = now();
        messages.add(m);
        return m;
    }

    String addUpload(byte[] bytes, String extension, String contentType) {
        String name = "upload" + (nextUpload++) + "." + extension;
        uploads.put(name, new Upload(bytes, contentType));
        return "uploads/" + name;
    }

    // ---------------------------------------------------------------- lookups

    Friendship friendship(int a, int b) {
        for (Friendship f : friendships) {
            if ((f.requester == a && f.addressee == b) || (f.requester == b && f.addressee == a)) return f;
        }
        return null;
    }

    List<User> friendsOf(int userId) {
        List<User> out = new ArrayList<>();
        for (Friendship f : friendships) {
            if (f.accepted && (f.requester == userId || f.addressee == userId)) {
                out.add(users.get(f.requester == userId ? f.addressee : f.requester));
            }
        }
        out.sort(Comparator.comparing(u -> u.name.toLowerCase()));
        return out;
    }

    int totalLikes(int feedId) {
        int n = 0;
        for (String[] l : likes) if (l[0].equals("" + feedId)) n++;
        return n;
    }

    boolean liked(int feedId, Integer userId) {
        if (userId == null) return false;
        for (String[] l : likes) if (l[0].equals("" + feedId) && l[1].equals("" + userId)) return true;
        return false;
    }

    int totalComments(int feedId) {
        int n = 0;
        for (Comment c : comments) if (c.feedId == feedId) n++;
        return n;
    }

    int unreadMessages(int userId) {
        int n = 0;
        for (Message m : messages) if (m.recipient == userId && !m.read) n++;
        return n;
    }

    int unreadNotifications(int userId) {
        int n = 0;
        for (Notification no : notifications) if (no.recipient == userId && no.isNew) n++;
        return n;
    }

    // ---------------------------------------------------------------- JSON shapes the app reads

    String pictureUrl(String picture) {
        if (picture == null || picture.isEmpty()) return base + "pictures/default.png";
        return picture.startsWith("uploads/") ? base + picture : base + "pictures/" + picture;
    }

    /** UserRef: the "user" of feed items, comments, notifications and chats. */
    Map<String, Object> userRef(User u) {
        return Json.obj("id", u.id, "name", u.name, "nicename", u.nicename, "picture_url", pictureUrl(u.picture));
    }

    /** The "user" of the sign-in answer (stored by the app as AUTH_JSON_USER). */
    Map<String, Object> authUser(User u) {
        return Json.obj("id", u.id, "name", u.name, "nicename", u.nicename, "email", u.email,
                "picture_url", pictureUrl(u.picture));
    }

    /** Friend: friend lists, friend requests, likers, search results. */
    Map<String, Object> friend(User u) {
        return Json.obj("id", u.id, "name", u.name, "nicename", u.nicename, "email", u.email,
                "picture_url", pictureUrl(u.picture), "emp_status", u.empStatus(), "display_name", u.name,
                "user_email", u.email);
    }

    /** A feed item as the caller sees it; with a share, it is shown as that share (original id and counts). */
    Map<String, Object> feedItem(Item it, Integer callerId, Share share) {
        List<Object> pictures = new ArrayList<>();
        for (String p : it.pictures) pictures.add(pictureUrl(p));
        Map<String, Object> m = Json.obj("id", it.id, "user", userRef(users.get(it.authorId)),
                "type", share != null ? share.kind : it.type, "title", it.title, "content", it.content,
                "content_html", it.contentHtml, "pictures", pictures,
                "date_created", share != null ? share.date : it.date, "total_likes", totalLikes(it.id),
                "like_status", liked(it.id, callerId), "total_comments", totalComments(it.id),
                "share_url", base + "share/" + it.id);
        if (share != null) m.put("shared_by", Json.obj("nicename", users.get(share.userId).nicename));
        return m;
    }

    /** A user's own activities plus that user's shares, newest first (activities/myfeeds, profilefeeds). */
    List<Object> userFeed(int userId, Integer callerId) {
        List<Object[]> rows = new ArrayList<>(); // {date, seq, json}
        for (Item it : items.values()) {
            if (it.kind.equals("activity") && it.authorId == userId) {
                rows.add(new Object[]{it.date, it.seq, feedItem(it, callerId, null)});
            }
        }
        for (Share s : shares) {
            if (s.userId == userId) rows.add(new Object[]{s.date, s.seq, feedItem(items.get(s.feedId), callerId, s)});
        }
        rows.sort((x, y) -> {
            int c = ((String) y[0]).compareTo((String) x[0]);
            return c != 0 ? c : Long.compare((Long) y[1], (Long) x[1]);
        });
        List<Object> out = new ArrayList<>();
        for (Object[] r : rows) out.add(r[2]);
        return out;
    }

    /** The pictures of a user's own activities, newest first. */
    List<Object> gallery(int userId) {
        List<Item> own = new ArrayList<>();
        for (Item it : items.values()) if (it.kind.equals("activity") && it.authorId == userId) own.add(it);
        own.sort(Comparator.comparing((Item it) -> it.date).thenComparingLong(it -> it.seq).reversed());
        List<Object> out = new ArrayList<>();
        for (Item it : own) for (String p : it.pictures) out.add(pictureUrl(p));
        return out;
    }

    Map<String, Object> comment(Comment c) {
        User u = users.get(c.userId);
        return Json.obj("id", c.id, "user", userRef(u), "content", c.content, "parent_id", c.parentId,
                "date_created", c.date);
    }

    Map<String, Object> notification(Notification n) {
        return Json.obj("id", n.id, "user", userRef(users.get(n.actor)), "component_name", n.componentName,
                "component_action", n.componentAction, "item_id", n.itemId, "date_created", n.date,
                "is_new", n.isNew ? 1 : 0, "feed", feedItem(items.get(n.itemId), n.recipient, null));
    }

    Map<String, Object> chatMessage(Message m, int callerId) {
        return Json.obj("id", m.id, "user", userRef(users.get(m.sender)), "thread_id", m.threadId,
                "type", m.sender == callerId ? "sent" : "inbox", "subject", m.subject, "message", m.text,
                "date_sent", m.date);
    }

    /** UserProfile (users/{id}): "education" and "employment" are always present. */
    Map<String, Object> profile(User u) {
        Map<String, Object> m = Json.obj("id", u.id, "name", u.name, "nicename", u.nicename, "email", u.email,
                "picture_url", pictureUrl(u.picture), "emp_status", u.empStatus());
        for (String k : PROFILE_KEYS) {
            String v = u.profile.getOrDefault(k, "");
            if (!(v.isEmpty() && SPINNER_KEYS.contains(k))) m.put(k, v);
        }
        Map<String, Object> edu = new LinkedHashMap<>();
        for (String k : EDUCATION_KEYS) edu.put(k, u.education.getOrDefault(k, ""));
        m.put("education", edu);
        Map<String, Object> emp = new LinkedHashMap<>();
        for (String k : EMPLOYMENT_KEYS) {
            String v = u.employment.getOrDefault(k, "");
            if (!(v.isEmpty() && EMPLOYMENT_SPINNER_KEYS.contains(k))) emp.put(k, v);
        }
        m.put("employment", emp);
        return m;
    }
}

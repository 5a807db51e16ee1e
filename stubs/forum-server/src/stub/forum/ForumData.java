// Stand-in forum state for the stand-in forum server (ForumServer), used by the tests instead of a real forum:
// users, forum tree, topics with replies, subscriptions, read sets, conversations and sign-in tokens, loaded from
// forum-seed.txt and kept in memory. Every answer to the XML-RPC calls of api.ForumApi is computed here from that state.
package stub.forum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class ForumData {
    static final class User { String id, name, password, display, avatar; boolean online; }
    static final class Forum { String id, parent, name, desc, logo; boolean subOnly; }
    record Reply(String author, Date time) {}
    static final class Topic {
        String id, forum, title, author, body;
        Date time;
        int views, likes;
        boolean sticky, ann, closed, deleted;
        final List<Reply> replies = new ArrayList<>();
        Date last() { return replies.isEmpty() ? time : replies.get(replies.size() - 1).time(); }
        boolean repliedBy(String user) { return replies.stream().anyMatch(r -> r.author().equals(user)); }
    }
    record Conv(String id, String title, String sender, List<String> people, Date time) {}

    private static final Comparator<Topic> NEWEST = Comparator.comparing(Topic::last).reversed();
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>(); // by user name
    private final Map<String, Forum> forums = new LinkedHashMap<>();
    private final Map<String, Topic> topics = new LinkedHashMap<>();
    private final List<Conv> convs = new ArrayList<>();
    private final Map<String, Set<String>> topicSubs = new HashMap<>(), forumSubs = new HashMap<>(), read = new HashMap<>();
    private final Map<String, String[]> tokens = new HashMap<>(); // token -> {secret, user name}

    static ForumData load(InputStream in) throws IOException, ParseException {
        ForumData d = new ForumData();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "set" -> d.settings.put(f[1], f[2]);
                case "user" -> {
                    User u = new User();
                    u.id = f[1]; u.name = f[2]; u.password = f[3]; u.display = f[4]; u.avatar = f[5];
                    u.online = f[6].equals("online");
                    d.users.put(u.name, u);
                }
                case "forum" -> {
                    Forum fo = new Forum();
                    fo.id = f[1]; fo.parent = f[2]; fo.name = f[3]; fo.desc = f[4]; fo.subOnly = f[5].equals("sub_only"); fo.logo = f[6];
                    d.forums.put(fo.id, fo);
                }
                case "topic" -> {
                    Topic t = new Topic();
                    t.id = f[1]; t.forum = f[2]; t.author = f[3]; t.time = fmt.parse(f[4]);
                    t.views = Integer.parseInt(f[5]); t.likes = Integer.parseInt(f[6]);
                    List<String> flags = List.of(f[7].split(" "));
                    t.sticky = flags.contains("sticky"); t.ann = flags.contains("ann");
                    t.closed = flags.contains("closed"); t.deleted = flags.contains("deleted");
                    t.title = f[8]; t.body = f[9];
                    for (String rep : f[10].isEmpty() ? new String[0] : f[10].split(";")) {
                        String[] p = rep.trim().split(" ", 2);
                        t.replies.add(new Reply(p[0], fmt.parse(p[1])));
                    }
                    d.topics.put(t.id, t);
                }
                case "sub" -> d.setOf(f[2].equals("forum") ? d.forumSubs : d.topicSubs, f[1]).addAll(List.of(f[3].split(",")));
                case "read" -> d.setOf(d.read, f[1]).addAll(List.of(f[2].split(",")));
                case "pm" -> d.convs.add(new Conv(f[1], f[5], f[2], people(f[2], List.of(f[3].split(","))), fmt.parse(f[4])));
                default -> throw new IOException("Bad seed line: " + line);
            }
        }
        return d;
    }

    private static List<String> people(String sender, List<String> recipients) {
        LinkedHashSet<String> all = new LinkedHashSet<>();
        all.add(sender);
        all.addAll(recipients);
        return new ArrayList<>(all);
    }

    private Set<String> setOf(Map<String, Set<String>> m, String user) { return m.computeIfAbsent(user, k -> new HashSet<>()); }

    // ---- for tests ----

    public synchronized boolean isSubscribed(String user, String topicId) { return setOf(topicSubs, user).contains(topicId); }

    public synchronized boolean isOnline(String user) { return users.get(user).online; }

    /** Titles of all topics of a forum, newest first by last activity. */
    public synchronized List<String> topicTitles(String forumId) {
        return topics.values().stream().filter(t -> t.forum.equals(forumId)).sorted(NEWEST).map(t -> t.title).toList();
    }

    /** Titles of the conversations the user takes part in, newest first. */
    public synchronized List<String> conversationTitles(String user) {
        return convsOf(user).stream().map(Conv::title).toList();
    }

    // ---- protocol ----

    /** The user name signed in by these basic-auth credentials, or null for a guest. */
    public synchronized String userFor(String token, String secret) {
        String[] t = token == null ? null : tokens.get(token);
        return t != null && t[0].equals(secret) ? t[1] : null;
    }

    public synchronized Map<String, Object> config() {
        return map("site_name", settings.getOrDefault("site_name", ""), "guest_search", guestSearch(), "read_status", true);
    }

    private boolean guestSearch() { return "on".equals(settings.get("guest_search")); }

    public synchronized Map<String, Object> login(String name, String password) {
        User u = users.get(name);
        if (u == null || !u.password.equals(password)) return result(false, "Wrong user name or password");
        u.online = true;
        String token = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
        tokens.put(token, new String[] {secret, name});
        Map<String, Object> m = result(true, "");
        m.putAll(map("token", token, "secret", secret, "user_id", u.id, "username", u.name));
        return m;
    }

    public synchronized Map<String, Object> userInfo(String user) {
        if (user == null) return result(false, "Not signed in");
        User u = users.get(user);
        Map<String, Object> m = result(true, "");
        m.putAll(map("user_id", u.id, "username", u.name, "display_name", u.display));
        return m;
    }

    public synchronized Object[] forums(String user) {
        return forums.values().stream().map(f -> forumStruct(f, user)).toArray();
    }

    public synchronized Object[] topics(String user, String forumId, int start, int last, String mode) {
        if (!forums.containsKey(forumId)) return new Object[0];
        Predicate<Topic> kind = switch (mode) {
            case "TOP" -> t -> t.sticky;
            case "ANN" -> t -> t.ann;
            default -> t -> !t.sticky && !t.ann;
        };
        return list(all().filter(t -> t.forum.equals(forumId)).filter(kind), start, last, user);
    }

    public synchronized Object[] subscribedTopics(String user, int start, int last) {
        if (user == null) return new Object[0];
        return list(all().filter(t -> setOf(topicSubs, user).contains(t.id)), start, last, user);
    }

    public synchronized Object[] subscribedForums(String user) {
        if (user == null) return new Object[0];
        return forums.values().stream().filter(f -> setOf(forumSubs, user).contains(f.id)).map(f -> forumStruct(f, user)).toArray();
    }

    public synchronized Object[] unreadTopics(String user, int start, int last) {
        if (user == null) return new Object[0];
        return list(all().filter(t -> !t.deleted && unread(user, t)), start, last, user);
    }

    public synchronized Object[] latestTopics(String user, int start, int last) {
        return list(all().filter(t -> !t.deleted), start, last, user);
    }

    public synchronized Object[] participatedTopics(String user, int start, int last, String name, String id) {
        User u = name.isEmpty() && id.isEmpty() ? (user == null ? null : users.get(user)) : findUser(name, id);
        if (u == null) return new Object[0];
        return list(all().filter(t -> t.author.equals(u.name) || t.repliedBy(u.name)), start, last, user);
    }

    /** get_user_topics (replied false) and get_user_reply_topics (replied true). */
    public synchronized Map<String, Object> userTopics(String user, String name, String id, boolean replied) {
        if (name.isEmpty() && id.isEmpty()) return result(false, "No user given");
        User u = findUser(name, id);
        if (u == null) return result(false, "User not found");
        Predicate<Topic> p = replied ? t -> t.repliedBy(u.name) : t -> t.author.equals(u.name);
        Map<String, Object> m = result(true, "");
        m.put("topics", list(all().filter(p), 0, Integer.MAX_VALUE, user));
        return m;
    }

    public synchronized Object[] search(String user, String query, int start, int last) {
        if ((user == null && !guestSearch()) || query.isBlank()) return new Object[0];
        String q = query.toLowerCase(Locale.ROOT);
        return list(all().filter(t -> !t.deleted && t.title.toLowerCase(Locale.ROOT).contains(q)), start, last, user);
    }

    public synchronized Map<String, Object> subscribe(String user, String topicId, boolean on) {
        if (user == null) return result(false, "You must sign in");
        if (!topics.containsKey(topicId)) return result(false, "Topic not found");
        if (on) setOf(topicSubs, user).add(topicId); else setOf(topicSubs, user).remove(topicId);
        return result(true, "");
    }

    public synchronized Map<String, Object> newTopic(String user, String forumId, String subject, String body) {
        if (user == null) return result(false, "You must sign in");
        Forum f = forums.get(forumId);
        if (f == null) return result(false, "Forum not found");
        if (f.subOnly) return result(false, "This forum takes no topics");
        if (subject.isBlank()) return result(false, "Subject is empty");
        Topic t = new Topic();
        t.id = String.valueOf(topics.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
        t.forum = forumId; t.title = subject; t.body = body; t.author = user; t.time = new Date();
        topics.put(t.id, t);
        setOf(read, user).add(t.id); // the author has read their own topic
        Map<String, Object> m = result(true, "");
        m.put("topic_id", t.id);
        return m;
    }

    public synchronized Map<String, Object> conversations(String user, int start, int last) {
        if (user == null) return result(false, "You must sign in");
        List<Conv> mine = convsOf(user);
        Map<String, Object> m = result(true, "");
        m.put("conversations", page(mine, start, last).stream().map(this::convStruct).toArray());
        m.put("total", mine.size());
        return m;
    }

    public synchronized Map<String, Object> newConversation(String user, Object[] recipients, String subject, String body) {
        if (user == null) return result(false, "You must sign in");
        if (recipients == null || recipients.length == 0 || subject.isBlank()) return result(false, "Recipient and subject are needed");
        List<String> names = new ArrayList<>();
        for (Object o : recipients) {
            if (!users.containsKey(o.toString())) return result(false, "Unknown recipient: " + o);
            names.add(o.toString());
        }
        String id = String.valueOf(convs.stream().mapToInt(c -> Integer.parseInt(c.id())).max().orElse(0) + 1);
        // The body argument is not stored in this stub, which keeps only the title, sender, people
        // and time of a conversation; a real forum stores the first message with the conversation.
        convs.add(new Conv(id, subject, user, people(user, names), new Date()));
        Map<String, Object> m = result(true, "");
        m.put("conversation_id", id);
        return m;
    }

    public synchronized Map<String, Object> boardStat() {
        List<Topic> live = all().filter(t -> !t.deleted).toList();
        int posts = live.stream().mapToInt(t -> 1 + t.replies.size()).sum();
        long active = users.keySet().stream().filter(u -> all().anyMatch(t -> t.author.equals(u) || t.repliedBy(u))).count();
        long online = users.values().stream().filter(u -> u.online).count();
        // Guests online is a fixed number read from the seed settings in this stub, whereas a real
        // forum counts the guests who are actually visiting.
        int guests = Integer.parseInt(settings.getOrDefault("guests_online", "0"));
        return map("total_threads", live.size(), "total_posts", posts, "total_members", users.size(),
                "active_members", (int) active, "total_online", (int) online + guests, "guest_online", guests);
    }

    // ---- helpers ----

    private Stream<Topic> all() { return topics.values().stream(); }

    private boolean unread(String user, Topic t) { return !setOf(read, user).contains(t.id); }

    private User findUser(String name, String id) {
        if (!id.isEmpty()) return users.values().stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
        return name.isEmpty() ? null : users.get(name);
    }

    private List<Conv> convsOf(String user) {
        return convs.stream().filter(c -> c.people().contains(user)).sorted(Comparator.comparing(Conv::time).reversed()).toList();
    }

    private Object[] list(Stream<Topic> s, int start, int last, String user) {
        return page(s.sorted(NEWEST).toList(), start, last).stream().map(t -> topicStruct(t, user)).toArray();
    }

    private static <T> List<T> page(List<T> l, int start, int last) {
        int from = Math.max(0, Math.min(start, l.size()));
        int to = (int) Math.max(from, Math.min((long) last + 1, l.size()));
        return l.subList(from, to);
    }

    private Map<String, Object> forumStruct(Forum f, String user) {
        boolean news = user != null && all().anyMatch(t -> t.forum.equals(f.id) && !t.deleted && unread(user, t));
        return map("forum_id", f.id, "parent_id", f.parent, "name", f.name, "description", f.desc,
                "sub_only", f.subOnly, "logo_url", f.logo, "new_post", news);
    }

    private Map<String, Object> topicStruct(Topic t, String user) {
        Map<String, Object> m = map("topic_id", t.id, "forum_id", t.forum, "title", t.title, "author_name", t.author,
                "reply_count", t.replies.size(), "view_count", t.views, "like_count", t.likes, "post_time", t.time,
                "short_content", t.body.length() > 100 ? t.body.substring(0, 100) : t.body,
                "icon_url", users.containsKey(t.author) ? users.get(t.author).avatar : "",
                "sticky", t.sticky, "announcement", t.ann, "closed", t.closed, "deleted", t.deleted,
                "new_post", user != null && unread(user, t),
                "subscribed", user != null && setOf(topicSubs, user).contains(t.id), "can_subscribe", user != null);
        if (!t.replies.isEmpty()) {
            Reply r = t.replies.get(t.replies.size() - 1);
            m.put("last_reply_author_name", r.author());
            m.put("last_reply_time", r.time());
        }
        return m;
    }

    private Map<String, Object> convStruct(Conv c) {
        Map<String, Object> people = new HashMap<>();
        for (String name : c.people()) {
            User u = users.get(name);
            Map<String, Object> p = map("icon_url", u.avatar);
            if (!u.display.isEmpty()) p.put("username", u.display.getBytes(StandardCharsets.UTF_8));
            people.put(name, p);
        }
        return map("conversation_id", c.id(), "title", c.title(), "author", c.sender(), "time", c.time(), "participants", people);
    }

    private static Map<String, Object> result(boolean ok, String text) { return map("result", ok, "result_text", text); }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}

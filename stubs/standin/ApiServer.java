/*
 * Stand-in for the app's API server (https://service.example/api/<version>/method/<name>.inc.php),
 * written for this project; no real server is behind it. It answers, over TLS on 127.0.0.1:443
 * (system property standin.ip picks another address), only the methods the app's code calls, with
 * the form parameters the app sends and the JSON keys the app parses. Everything lives in memory:
 * blog categories, authors, posts and a blocked account come from seed.json (no job of the app creates them);
 * accounts, tokens, likes, comments, notifications and tickets are made by the app's own calls.
 * Every image URL it hands out points back at it and is served as one plain placeholder PNG.
 * To add a method: one on("name", p -> ...) entry in the static block.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {
    static final String HOST = "https://service.example";
    static final String STATE = "standin.ApiServer.state"; // JVM-global marker (a String) in System properties
    static final String SERVER = "standin.ApiServer.server"; // the running HttpsServer, likewise
    static final int PAGE = 20;
    static final Pattern API_PATH = Pattern.compile("/api/[^/]+/method/(.+)\\.inc\\.php");

    // ---- stored data (all access under the ApiServer.class lock) ----
    static class Rec { long id; long created = now(); }
    static final class Account extends Rec {
        String username, fullname, password, email, phone, fbId, glId, language, gcm = "";
        int balance, state; // state 2: blocked
        double lat, lng;
        long[] due, child;
        long seenNotifyId;
        final Map<String, Integer> allow = new HashMap<>();
        final Set<String> tokens = new HashSet<>();
        final Set<Long> follows = new HashSet<>();
    }
    static final class Like extends Rec { long accountId; }
    static final class Item extends Rec { long authorId; String text = "", imgUrl = ""; final List<Like> likes = new ArrayList<>(); }
    static final class Answer extends Rec { long questionId, authorId; String text = ""; final List<Like> likes = new ArrayList<>(); }
    static final class Note extends Rec { long toId, fromId, itemId; int type, postType; }
    static final class BlogPost extends Rec { long catId, authorId; String title, slug, html, tags; int views; }
    static final class BlogComment extends Rec { long postId, authorId; String text; }
    static final class Msg extends Rec { long fromId, toId; String text; boolean read; }

    static long lastId = 1000;
    static final Map<Long, Account> accounts = new LinkedHashMap<>();
    static final List<Item> items = new ArrayList<>();      // questions (the app's "items")
    static final List<Answer> answers = new ArrayList<>();  // answers to questions ("question_comments")
    static final List<Note> notes = new ArrayList<>();
    static final List<BlogPost> posts = new ArrayList<>();
    static final List<BlogComment> blogComments = new ArrayList<>();
    static final List<Msg> messages = new ArrayList<>();
    static final List<Map<String, Object>> tickets = new ArrayList<>();
    static final List<Map<String, Object>> reports = new ArrayList<>();
    static final Map<Long, String> categories = new LinkedHashMap<>(), authors = new HashMap<>();

    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code) { super("error_code " + code); this.code = code; }
    }
    interface Method { Map<String, Object> call(Map<String, String> p) throws Exception; }
    static final Map<String, Method> METHODS = new HashMap<>();
    static void on(String name, Method m) { METHODS.put(name, m); }

    // Error codes: 300/301/303 as SignUpResponseListener reads them (login, email, phone taken);
    // 400 missing or bad parameter, 401 wrong credentials or token, 404 no such object.
    static {
        on("account.signUp", p -> {
            String username = need(p, "username"), email = p.getOrDefault("email", ""), phone = p.getOrDefault("phone", "");
            if (accounts.values().stream().anyMatch(a -> a.username.equalsIgnoreCase(username))) throw new ApiError(300);
            if (!email.isEmpty() && accounts.values().stream().anyMatch(a -> a.email.equalsIgnoreCase(email))) throw new ApiError(301);
            if (!phone.isEmpty() && accounts.values().stream().anyMatch(a -> a.phone.equals(phone))) throw new ApiError(303);
            Account a = new Account();
            a.id = ++lastId;
            a.username = username;
            a.fullname = need(p, "fullname");
            a.password = need(p, "password");
            a.email = email;
            a.phone = phone;
            a.fbId = p.getOrDefault("facebookId", "");
            a.glId = p.getOrDefault("googleAcctId", "");
            a.language = p.getOrDefault("language", "en");
            a.gcm = p.getOrDefault("gcm_regId", "");
            a.due = new long[] {num(p, "dueYear"), num(p, "dueMonth"), num(p, "dueDay")};
            a.child = new long[] {num(p, "childYear"), num(p, "childMonth"), num(p, "childDay")};
            accounts.put(a.id, a);
            return signedIn(a);
        });
        on("account.signIn", p -> { // the HTTP Basic header LoginRequest sends is a placeholder: accepted, not checked
            String login = p.getOrDefault("username", "").trim(), password = p.getOrDefault("password", "");
            for (Account a : accounts.values()) {
                if ((a.username.equalsIgnoreCase(login) || (!a.email.isEmpty() && a.email.equalsIgnoreCase(login)))
                        && a.password.equals(password)) return signedIn(a);
            }
            throw new ApiError(401);
        });
        on("account.signInByFacebook", p -> {
            String fbId = need(p, "facebookId");
            for (Account a : accounts.values()) if (a.fbId.equals(fbId)) return signedIn(a);
            throw new ApiError(404);
        });
        on("account.authorize", p -> { // the session goes on with the same token
            Account me = auth(p, true);
            me.gcm = p.getOrDefault("gcm_regId", "");
            return signedIn(me, p.get("accessToken"));
        });
        on("account.recovery", p -> {
            String email = need(p, "email");
            for (Account a : accounts.values()) {
                if (a.email.equalsIgnoreCase(email)) return ok("message", "We have sent a link to reset your password to " + a.email);
            }
            throw new ApiError(404);
        });
        on("account.getSettings", p -> {
            Account me = auth(p, true);
            return ok("messagesCount", 0, "notificationsCount", unread(me));
        });
        on("account.setGcmToken", p -> { auth(p, true).gcm = p.getOrDefault("gcm_regId", ""); return ok(); });
        on("account.setPassword", p -> {
            Account me = auth(p, true);
            if (!me.password.equals(p.get("currentPassword"))) throw new ApiError(401);
            if (need(p, "newPassword").length() < 6) throw new ApiError(400);
            me.password = p.get("newPassword");
            return ok();
        });
        on("account.logOut", p -> { auth(p, true).tokens.remove(p.get("accessToken")); return ok(); });
        for (String key : new String[] {"allowComments", "allowMessages", "allowPhotosComments"}) {
            on("account.set" + key.substring(0, 1).toUpperCase() + key.substring(1), p -> {
                int value = num(p, key) != 0 ? 1 : 0;
                auth(p, true).allow.put(key, value);
                return ok(key, value);
            });
        }
        on("account.setGeoLocation", p -> { // refreshAccount sends it without lat/lng
            Account me = auth(p, true);
            if (p.containsKey("lat") && p.containsKey("lng")) {
                me.lat = Double.parseDouble(p.get("lat"));
                me.lng = Double.parseDouble(p.get("lng"));
            }
            return ok();
        });
        on("account.addFunds", p -> { // App.addFunds (AddFundsRequest) sends "funds"
            Account me = auth(p, true);
            long funds = num(p, "funds");
            if (funds <= 0) throw new ApiError(400);
            me.balance += funds;
            return ok("balance", me.balance);
        });
        on("support.sendTicket", p -> {
            Account me = auth(p, false);
            tickets.add(obj("accountId", me == null ? 0 : me.id, "email", need(p, "email"),
                    "subject", need(p, "subject"), "detail", need(p, "detail")));
            return ok();
        });
        on("app.checkPhone", p -> {
            String phone = need(p, "phone");
            if (accounts.values().stream().anyMatch(a -> a.phone.equals(phone))) throw new ApiError(303);
            return ok();
        });

        on("question_stream.get", p -> {
            Account me = auth(p, false);
            List<Item> page = page(items, num(p, "itemId"), it -> true);
            return ok("itemId", next(page, num(p, "itemId")), "items", items(page, me));
        });
        on("my_questions.get", p -> {
            Account me = auth(p, false);
            long profileId = num(p, "profileId");
            if (profileId == 0 && me == null) throw new ApiError(401);
            Account owner = account(profileId == 0 ? me.id : profileId);
            List<Item> page = page(items, num(p, "itemId"), it -> it.authorId == owner.id);
            return ok("postId", next(page, num(p, "itemId")), "posts", items(page, me));
        });
        on("hashtags.get", p -> {
            Account me = auth(p, false);
            String tag = need(p, "hashtag");
            Pattern hashtag = Pattern.compile("#" + Pattern.quote(tag.replaceFirst("^#", "")) + "(?![\\p{L}\\p{N}_])",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            List<Item> page = page(items, num(p, "itemId"), it -> hashtag.matcher(it.text).find());
            return ok("postId", next(page, num(p, "itemId")), "query", tag, "posts", items(page, me));
        });
        on("items.like", p -> {
            Account me = auth(p, true);
            Item item = find(items, num(p, "itemId"));
            boolean liked = toggle(item.likes, me);
            notify(liked, item.authorId, me, 0, 0, item.id);
            return ok("itemId", item.id, "likesCount", item.likes.size(), "myLike", liked);
        });
        on("images.likes", ApiServer::likers); // an image is an item's photo: its likers are the item's
        on("items.likes", ApiServer::likers);
        on("question_items.likes", ApiServer::likers); // questions are the items
        on("question_comments.like", p -> {
            Account me = auth(p, true);
            Answer answer = find(answers, num(p, "commentId"));
            boolean liked = toggle(answer.likes, me);
            notify(liked, answer.authorId, me, 0, 1, answer.questionId);
            return ok("commentId", answer.id, "likesCount", answer.likes.size(), "myLike", liked);
        });
        on("question_item.get", p -> {
            Account me = auth(p, false);
            Item item = find(items, num(p, "itemId"));
            List<Object> comments = new ArrayList<>();
            for (Answer a : answers) if (a.questionId == item.id) comments.add(answer(a, me));
            return ok("item", items(Collections.singletonList(item), me).get(0), "comments", comments);
        });
        on("question_item.new", p -> {
            Item item = new Item();
            item.authorId = auth(p, true).id;
            item.text = need(p, "post");
            item.id = ++lastId;
            items.add(item);
            return ok("itemId", item.id);
        });
        on("question_items.edit", p -> {
            Item item = own(items, p);
            item.text = need(p, "post");
            return ok("itemId", item.id);
        });
        on("items.edit", METHODS.get("question_items.edit")); // the hashtag feed's items are the questions
        on("items.remove", p -> {
            Item item = own(items, p);
            items.remove(item);
            answers.removeIf(a -> a.questionId == item.id);
            return ok("itemId", item.id);
        });
        on("question_items.remove", METHODS.get("items.remove"));
        on("items.report", p -> {
            Account me = auth(p, true);
            reports.add(obj("accountId", me.id, "itemId", find(items, num(p, "itemId")).id, "reason", num(p, "reason")));
            return ok();
        });
        on("question_comments.new", p -> {
            Account me = auth(p, true);
            Item item = find(items, num(p, "itemId"));
            Answer a = new Answer();
            a.questionId = item.id;
            a.authorId = me.id;
            a.text = need(p, "commentText");
            a.id = ++lastId;
            answers.add(a);
            notify(true, item.authorId, me, 3, 1, item.id);
            return ok("comment", answer(a, me));
        });
        on("question_comments.remove", p -> {
            Account me = auth(p, true);
            Answer a = find(answers, num(p, "commentId"));
            if (a.authorId != me.id) throw new ApiError(401);
            answers.remove(a);
            return ok("commentId", a.id);
        });
        on("notifications.get", p -> {
            Account me = auth(p, true);
            List<Note> page = page(notes, num(p, "notifyId"), n -> n.toId == me.id);
            for (Note n : notes) if (n.toId == me.id) me.seenNotifyId = Math.max(me.seenNotifyId, n.id);
            List<Object> out = new ArrayList<>();
            for (Note n : page) {
                Map<String, Object> m = obj("id", n.id, "type", n.type, "postType", n.postType, "questionFlag", n.type == 1 ? 0 : 1,
                        "accessMode", 0, "itemId", n.itemId, "profileId", n.fromId, "createAt", n.created, "timeAgo", ago(n.created));
                m.putAll(fromUser(account(n.fromId)));
                out.add(m);
            }
            return ok("notifyId", next(page, num(p, "notifyId")), "notifications", out);
        });
        on("profile.get", p -> profile(account(num(p, "profileId")), auth(p, false)));
        on("profile.follow", p -> {
            Account me = auth(p, true), profile = account(num(p, "profileId"));
            if (profile == me) throw new ApiError(400);
            boolean follow = me.follows.add(profile.id) || !me.follows.remove(profile.id);
            notify(follow, profile.id, me, 1, 0, 0);
            return ok("follow", follow, "followersCount", followers(profile));
        });
        on("wall.get", p -> {
            Account me = auth(p, false), owner = account(num(p, "profileId"));
            List<Item> page = page(items, num(p, "itemId"), it -> it.authorId == owner.id);
            return ok("itemId", next(page, num(p, "itemId")), "items", items(page, me));
        });
        on("item.get", p -> {
            Account me = auth(p, false);
            Item item = find(items, num(p, "itemId"));
            List<Object> comments = new ArrayList<>();
            for (Answer a : answers) if (a.questionId == item.id) comments.add(comment(a));
            return ok("item", items(Collections.singletonList(item), me).get(0), "comments", comments);
        });
        on("comments.new", p -> { // a comment on an item; items are the questions, so it is one of its answers
            Account me = auth(p, true);
            Answer a = new Answer();
            a.questionId = find(items, num(p, "itemId")).id;
            a.authorId = me.id;
            a.text = need(p, "commentText");
            a.id = ++lastId;
            answers.add(a);
            notify(true, find(items, a.questionId).authorId, me, 3, 0, a.questionId);
            return ok("comment", comment(a));
        });
        on("images.get", p -> { // an image is an item's photo
            auth(p, false);
            Item item = find(items, num(p, "itemId"));
            Map<String, Object> m = ok("itemId", item.id, "imgUrl", item.imgUrl.isEmpty() ? HOST + "/img/item/" + item.id + ".png" : item.imgUrl,
                    "likesCount", item.likes.size(), "timeAgo", ago(item.created));
            m.putAll(fromUser(account(item.authorId)));
            return m;
        });
        on("dialogs.get", p -> { // one entry per person: their profile, the last message, the unread count
            Account me = auth(p, true);
            Map<Long, Map<String, Object>> chats = new LinkedHashMap<>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                Msg m = messages.get(i);
                if (m.fromId != me.id && m.toId != me.id) continue;
                long other = m.fromId == me.id ? m.toId : m.fromId;
                Map<String, Object> chat = chats.get(other);
                if (chat == null) {
                    chats.put(other, chat = profile(account(other), me));
                    chat.putAll(obj("lastMessage", m.text, "lastMessageAgo", ago(m.created), "newMessagesCount", 0));
                }
                if (m.toId == me.id && !m.read) chat.put("newMessagesCount", (Integer) chat.get("newMessagesCount") + 1);
            }
            return ok("chats", new ArrayList<>(chats.values()));
        });
        on("chat.get", p -> { // the whole conversation, oldest first; what was sent to me is now read
            Account me = auth(p, true), other = account(num(p, "profileId"));
            List<Object> out = new ArrayList<>();
            for (Msg m : messages) {
                if ((m.fromId == me.id && m.toId == other.id) || (m.fromId == other.id && m.toId == me.id)) {
                    if (m.toId == me.id) m.read = true;
                    out.add(message(m));
                }
            }
            return ok("profileId", other.id, "messages", out);
        });
        on("msg.new", p -> {
            Account me = auth(p, true);
            Msg m = new Msg();
            m.fromId = me.id;
            m.toId = account(num(p, "profileId")).id;
            m.text = need(p, "messageText");
            m.id = ++lastId;
            messages.add(m);
            return ok("message", message(m));
        });

        on("categories_blog_posts.get", p -> { // BlogFragment: multipart, accountId + accessToken only
            auth(p, false);
            List<Object> out = new ArrayList<>();
            for (Map.Entry<Long, String> c : categories.entrySet()) {
                out.add(obj("id", c.getKey(), "name", c.getValue(), "articles", blogPosts(page(posts, 0, b -> b.catId == c.getKey()))));
            }
            return ok("items", out);
        });
        on("categories_all_blog_posts.get", p -> {
            auth(p, false);
            long category = num(p, "category_id");
            List<BlogPost> page = page(posts, num(p, "itemId"), b -> category == 0 || b.catId == category);
            return ok("itemId", next(page, num(p, "itemId")), "category_id", category, "articles", blogPosts(page));
        });
        on("trending_blog_posts.get", p -> {
            auth(p, false);
            List<BlogPost> sorted = new ArrayList<>(posts);
            sorted.sort((a, b) -> a.views != b.views ? b.views - a.views : Long.compare(b.id, a.id));
            return ok("items", blogPosts(sorted.subList(0, Math.min(PAGE, sorted.size()))));
        });
        on("related_blog_posts.get", p -> {
            auth(p, false);
            String slug = need(p, "slug");
            BlogPost post = posts.stream().filter(b -> b.slug.equals(slug)).findFirst().orElseThrow(() -> new ApiError(404));
            List<BlogPost> related = page(posts, 0, b -> b.catId == post.catId && b != post);
            return ok("itemId", post.id, "items", blogPosts(related.subList(0, Math.min(5, related.size()))));
        });
        on("blog_comments_get", p -> {
            auth(p, false);
            BlogPost post = find(posts, num(p, "itemId"));
            List<Object> out = new ArrayList<>();
            for (BlogComment c : blogComments) if (c.postId == post.id) out.add(0, blogComment(c));
            return ok("itemId", post.id, "comments", out);
        });
        on("blog_comment_new", p -> {
            Account me = auth(p, true);
            BlogComment c = new BlogComment();
            c.postId = find(posts, num(p, "itemId")).id;
            c.text = need(p, "commentText");
            c.authorId = me.id;
            c.id = ++lastId;
            blogComments.add(c);
            return ok("comment", blogComment(c));
        });
        on("blog_update_view_count", p -> { // "counted" (the count the app had) is not needed
            auth(p, false);
            BlogPost post = find(posts, num(p, "id"));
            post.views++;
            return ok("id", post.id, "newCount", String.valueOf(post.views));
        });
    }

    // ---- helpers for the methods ----
    static long now() { return Instant.now().getEpochSecond(); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("error", false);
        m.putAll(obj(kv));
        return m;
    }

    static String need(Map<String, String> p, String key) throws ApiError {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) throw new ApiError(400);
        return v.trim();
    }

    static long num(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || v.trim().isEmpty() ? 0 : Long.parseLong(v.trim());
    }

    /** Checks accountId + accessToken; a guest (accountId 0 or absent) passes only where not required. */
    static Account auth(Map<String, String> p, boolean required) throws ApiError {
        long id = num(p, "accountId");
        if (id == 0 && !required) return null;
        Account a = accounts.get(id);
        if (a == null || !a.tokens.contains(p.getOrDefault("accessToken", ""))) throw new ApiError(401);
        return a;
    }

    /** The record "itemId" names, if the signed-in account wrote it. */
    static Item own(List<Item> list, Map<String, String> p) throws ApiError {
        Account me = auth(p, true);
        Item item = find(list, num(p, "itemId"));
        if (item.authorId != me.id) throw new ApiError(401);
        return item;
    }

    static Account account(long id) throws ApiError {
        Account a = accounts.get(id);
        if (a == null) throw new ApiError(404);
        return a;
    }

    static <T extends Rec> T find(List<T> list, long id) throws ApiError {
        for (T t : list) if (t.id == id) return t;
        throw new ApiError(404);
    }

    /** Newest first, ids below the cursor (0 = from the top), at most PAGE records. */
    static <T extends Rec> List<T> page(List<T> list, long cursor, Predicate<T> keep) {
        List<T> out = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0 && out.size() < PAGE; i--) {
            T t = list.get(i);
            if ((cursor == 0 || t.id < cursor) && keep.test(t)) out.add(t);
        }
        return out;
    }

    static long next(List<? extends Rec> page, long cursor) {
        return page.isEmpty() ? cursor : page.get(page.size() - 1).id;
    }

    static boolean toggle(List<Like> likes, Account me) {
        for (Iterator<Like> it = likes.iterator(); it.hasNext(); ) {
            if (it.next().accountId == me.id) { it.remove(); return false; }
        }
        Like l = new Like();
        l.id = ++lastId;
        l.accountId = me.id;
        likes.add(l);
        return true;
    }

    /** Makes (on) or takes back (off) the notification the owner sees; none for one's own things. */
    static void notify(boolean on, long toId, Account from, int type, int postType, long itemId) {
        if (toId == from.id) return;
        notes.removeIf(n -> n.toId == toId && n.fromId == from.id && n.type == type && n.postType == postType && n.itemId == itemId);
        if (!on) return;
        Note n = new Note();
        n.id = ++lastId;
        n.toId = toId;
        n.fromId = from.id;
        n.type = type;
        n.postType = postType;
        n.itemId = itemId;
        notes.add(n);
    }

    static int unread(Account a) {
        int n = 0;
        for (Note note : notes) if (note.toId == a.id && note.id > a.seenNotifyId) n++;
        return n;
    }

    static String ago(long time) {
        long s = Math.max(0, now() - time);
        String[] unit = {"day", "hour", "minute"};
        long[] length = {86400, 3600, 60};
        for (int i = 0; i < unit.length; i++) {
            long n = s / length[i];
            if (n > 0) return n + " " + unit[i] + (n > 1 ? "s" : "") + " ago";
        }
        return "just now";
    }

    static String photo(Account a) { // a Facebook account's photo is its Facebook picture, as the Profile stand-in gives it
        return a.fbId.isEmpty() ? HOST + "/img/profile/" + a.id + ".png" : HOST + "/img/facebook/" + a.fbId + ".png?width=200&height=200";
    }

    static Map<String, Object> signedIn(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        a.tokens.add(token);
        return signedIn(a, token);
    }

    static Map<String, Object> signedIn(Account a, String token) {
        Map<String, Object> acc = obj("id", a.id, "username", a.username, "fullname", a.fullname, "state", a.state, "admob", 0,
                "ghost", 0, "verify", 0, "balance", a.balance, "fb_id", a.fbId, "gl_id", a.glId,
                "allowComments", a.allow.getOrDefault("allowComments", 1),
                "allowPhotosComments", a.allow.getOrDefault("allowPhotosComments", 1),
                "allowMessages", a.allow.getOrDefault("allowMessages", 1),
                "allowLikesGCM", 1, "allowCommentsGCM", 1, "allowFollowersGCM", 1, "allowGiftsGCM", 1,
                "allowMessagesGCM", 1, "allowCommentReplyGCM", 1,
                "lowPhotoUrl", photo(a), "coverUrl", HOST + "/img/cover/" + a.id + ".png", "phone", a.phone,
                "notificationsCount", unread(a), "messagesCount", 0, "guestsCount", 0, "lat", a.lat, "lng", a.lng,
                "dueYear", a.due[0], "dueMonth", a.due[1], "dueDay", a.due[2],
                "childYear", a.child[0], "childMonth", a.child[1], "childDay", a.child[2]);
        return ok("accountId", a.id, "accessToken", token, "account", Collections.singletonList(acc));
    }

    static Map<String, Object> fromUser(Account a) {
        return obj("fromUserId", a.id, "fromUserUsername", a.username, "fromUserFullname", a.fullname,
                "fromUserPhotoUrl", photo(a), "fromUserVerify", 0, "fromUserState", 0);
    }

    /** A profile with every key chat.UserProfile reads (profile screen, likers, conversations). */
    static Map<String, Object> profile(Account a, Account me) throws ApiError {
        long posts = items.stream().filter(it -> it.authorId == a.id).count();
        return ok("id", a.id, "state", 0, "accountType", 0, "sex", 0, "year", 0, "month", 0, "day", 0,
                "username", a.username, "fullname", a.fullname, "phone", a.phone, "location", "", "fb_page", "",
                "instagram_page", "", "status", "", "verify", 0, "lowPhotoUrl", photo(a), "normalPhotoUrl", photo(a),
                "bigPhotoUrl", photo(a), "normalCoverUrl", HOST + "/img/cover/" + a.id + ".png",
                "followersCount", followers(a), "friendsCount", a.follows.size(), "postsCount", posts, "questionsCount", posts,
                "likesCount", 0, "photosCount", 0, "giftsCount", 0,
                "allowComments", a.allow.getOrDefault("allowComments", 1), "allowMessages", a.allow.getOrDefault("allowMessages", 1),
                "inBlackList", false, "follower", me != null && a.follows.contains(me.id),
                "follow", me != null && me.follows.contains(a.id), "online", false, "blocked", false,
                "lastAuthorize", a.created, "lastAuthorizeDate", LocalDate.ofEpochDay(a.created / 86400).toString(),
                "lastAuthorizeTimeAgo", ago(a.created));
    }

    static long followers(Account a) {
        return accounts.values().stream().filter(f -> f.follows.contains(a.id)).count();
    }

    /** Who liked an item, newest first, as profiles, paged by the likeId cursor. */
    static Map<String, Object> likers(Map<String, String> p) throws ApiError {
        Account me = auth(p, false);
        Item item = find(items, num(p, "itemId"));
        List<Like> page = page(item.likes, num(p, "likeId"), l -> true);
        List<Object> likers = new ArrayList<>();
        for (Like l : page) likers.add(profile(account(l.accountId), me));
        return ok("itemId", item.id, "likeId", next(page, num(p, "likeId")), "likers", likers);
    }

    /** A comment on an item with every key chat/Comment reads. */
    static Map<String, Object> comment(Answer a) throws ApiError {
        Map<String, Object> m = obj("id", a.id, "postId", a.questionId, "replyToId", 0, "comment", a.text,
                "createAt", a.created, "timeAgo", ago(a.created));
        m.putAll(fromUser(account(a.authorId)));
        return m;
    }

    /** A message with every key chat/Message reads. */
    static Map<String, Object> message(Msg m) throws ApiError {
        Map<String, Object> out = obj("id", m.id, "message", m.text, "imgUrl", "", "createAt", m.created,
                "date", LocalDate.ofEpochDay(m.created / 86400).toString(), "timeAgo", ago(m.created));
        out.putAll(fromUser(account(m.fromId)));
        return out;
    }

    /** A question as the Q&A, my-questions and hashtag lists give it (FeedItem). */
    static List<Object> items(List<Item> page, Account me) throws ApiError {
        List<Object> out = new ArrayList<>();
        for (Item it : page) {
            Answer first = null;
            int answerCount = 0;
            for (Answer a : answers) if (a.questionId == it.id && answerCount++ == 0) first = a;
            Account fa = first == null ? null : account(first.authorId);
            Map<String, Object> m = obj("id", it.id, "parentId", 0, "accessMode", 0, "groupId", 0, "post", it.text,
                    "imgUrl", it.imgUrl, "url", HOST + "/item/" + it.id, "createAt", it.created, "timeAgo", ago(it.created),
                    "likesCount", it.likes.size(), "myLike", me != null && it.likes.stream().anyMatch(l -> l.accountId == me.id),
                    "commentsCount", answerCount,
                    "firstCommentText", first == null ? "" : first.text, "commentAuthorId", fa == null ? 0 : fa.id,
                    "commentAuthorName", fa == null ? "" : fa.fullname, "commentAuthorPhoto", fa == null ? "" : photo(fa),
                    "commentAuthorVerified", 0, "commentTimeAgo", first == null ? "" : ago(first.created));
            m.putAll(fromUser(account(it.authorId)));
            m.putAll(obj("authorId", it.authorId, "authorName", account(it.authorId).fullname, "authorPhotoUrl", photo(account(it.authorId))));
            out.add(m);
        }
        return out;
    }

    /** An answer with every key chat/CommentItem reads. */
    static Map<String, Object> answer(Answer a, Account me) throws ApiError {
        Map<String, Object> m = obj("id", a.id, "postId", a.questionId, "replyToId", 0, "comment", a.text,
                "timeAgo", ago(a.created), "likesCount", a.likes.size(),
                "myLike", me != null && a.likes.stream().anyMatch(l -> l.accountId == me.id));
        m.putAll(fromUser(account(a.authorId)));
        return m;
    }

    /** A blog post with every key chat/Post reads. */
    static List<Object> blogPosts(List<BlogPost> list) {
        List<Object> out = new ArrayList<>();
        for (BlogPost b : list) {
            String img = HOST + "/img/blog/" + b.id + ".png";
            long comments = blogComments.stream().filter(c -> c.postId == b.id).count();
            out.add(obj("id", b.id, "title", b.title, "slug", b.slug, "post", b.html, "tags", b.tags,
                    "categories", categories.get(b.catId), "status", "published", "removeAt", "0",
                    "authorFullname", authors.get(b.authorId), "authorPhoto", HOST + "/img/author/" + b.authorId + ".png",
                    "createdAgo", ago(b.created), "updated", LocalDate.ofEpochDay(b.created / 86400).toString(),
                    "imgNormal", img, "imgResized", img, "imgSmall", img, "imgThumb", img,
                    "viewCount", b.views, "comment_count", comments));
        }
        return out;
    }

    /** A blog comment with every key chat/Comment reads. */
    static Map<String, Object> blogComment(BlogComment c) throws ApiError {
        Map<String, Object> m = obj("id", c.id, "postId", c.postId, "replyToId", 0, "comment", c.text,
                "createAt", c.created, "timeAgo", ago(c.created));
        m.putAll(fromUser(account(c.authorId)));
        return m;
    }

    // ---- seed ----
    @SuppressWarnings("unchecked")
    static void loadSeed() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("/standin/seed.json");
        if (in == null) in = new FileInputStream("stubs/standin/seed.json");
        Map<String, Object> seed = (Map<String, Object>) Json.parse(new String(readAll(in), StandardCharsets.UTF_8));
        for (Object o : (List<Object>) seed.get("authors")) {
            Map<String, Object> a = (Map<String, Object>) o;
            authors.put((Long) a.get("id"), (String) a.get("fullname"));
        }
        for (Object o : (List<Object>) seed.get("categories")) {
            Map<String, Object> c = (Map<String, Object>) o;
            categories.put((Long) c.get("id"), (String) c.get("name"));
        }
        for (Object o : (List<Object>) seed.get("accounts")) { // only an admin blocks one: state 2
            Map<String, Object> m = (Map<String, Object>) o;
            Account a = new Account();
            a.id = (Long) m.get("id");
            a.username = a.fullname = (String) m.get("username");
            a.password = (String) m.get("password");
            a.email = a.phone = a.fbId = a.glId = "";
            a.state = ((Long) m.get("state")).intValue();
            a.due = a.child = new long[3];
            accounts.put(a.id, a);
        }
        for (Object o : (List<Object>) seed.get("posts")) {
            Map<String, Object> m = (Map<String, Object>) o;
            BlogPost b = new BlogPost();
            b.id = (Long) m.get("id");
            b.catId = (Long) m.get("category");
            b.authorId = (Long) m.get("author");
            b.title = (String) m.get("title");
            b.slug = b.title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
            b.html = (String) m.get("post");
            b.tags = (String) m.getOrDefault("tags", "");
            b.views = ((Long) m.getOrDefault("views", 0L)).intValue();
            b.created = now() - 86400 * (Long) m.getOrDefault("daysAgo", 0L);
            posts.add(b);
            lastId = Math.max(lastId, b.id);
        }
        posts.sort(Comparator.comparingLong(b -> b.id));
    }

    // ---- HTTP ----
    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Form fields of a urlencoded body (Volley; it ends with '&') or a multipart one (OkHttp), plus the query. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        List<String> forms = new ArrayList<>(Collections.singletonList(String.valueOf(ex.getRequestURI().getRawQuery())));
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : body.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split > 0 && name.find() && name.start() < split) {
                    p.put(name.group(1), part.substring(split + 4).replaceFirst("\r\n$", ""));
                }
            }
        } else {
            forms.add(body);
        }
        for (String form : forms) {
            for (String kv : form.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) p.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    static byte[] png;

    static synchronized byte[] placeholderPng() throws IOException {
        if (png == null) {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, 0xB0C4DE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
        }
        return png;
    }

    static void serve(HttpExchange ex) {
        try {
            Matcher m = API_PATH.matcher(ex.getRequestURI().getPath());
            int status = 200;
            byte[] reply;
            if (!m.matches()) {
                reply = placeholderPng();
                ex.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                Method method = METHODS.get(m.group(1));
                Map<String, Object> answer;
                if (method == null) {
                    System.err.println("standin.ApiServer: no method " + m.group(1));
                    status = 404;
                    answer = obj("error", true, "error_code", 404);
                } else {
                    Map<String, String> p = params(ex);
                    synchronized (ApiServer.class) {
                        try {
                            answer = method.call(p);
                        } catch (ApiError e) {
                            answer = obj("error", true, "error_code", e.code);
                        } catch (RuntimeException e) { // e.g. a number parameter that is not a number
                            answer = obj("error", true, "error_code", 400);
                        }
                    }
                }
                reply = Json.write(answer).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            ex.sendResponseHeaders(status, reply.length);
            ex.getResponseBody().write(reply);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** Starts the server once per JVM (any class loader); later calls do nothing. */
    public static void start() {
        Properties global = System.getProperties();
        synchronized (global) {
            if (global.getProperty(STATE) != null) return;
            try {
                char[] password = "changeit".toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/tls/server.p12"))) {
                    keys.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, password);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                synchronized (ApiServer.class) {
                    loadSeed();
                }
                HttpsServer server = HttpsServer.create();
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.createContext("/", ApiServer::serve);
                server.setExecutor(Executors.newFixedThreadPool(8, r -> {
                    Thread t = new Thread(r, "standin-api");
                    t.setDaemon(true);
                    return t;
                }));
                try {
                    server.bind(new InetSocketAddress(System.getProperty("standin.ip", "127.0.0.1"), 443), 0);
                } catch (BindException e) { // another process already serves the port: use that one
                    global.setProperty(STATE, "port 443 taken: " + e.getMessage());
                    return;
                }
                Thread starter = new Thread(server::start); // its daemon flag passes to the dispatcher thread,
                starter.setDaemon(true);                     // so the server never keeps the JVM alive
                starter.start();
                starter.join();
                global.put(SERVER, server);
                global.setProperty(STATE, "serving");
            } catch (Exception e) {
                throw new IllegalStateException("API stand-in did not start", e);
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        String state = System.getProperty(STATE);
        if (!state.equals("serving")) {
            System.err.println("standin.ApiServer: " + state);
            System.exit(1);
        }
        System.out.println("API stand-in serving https://service.example/ on " + System.getProperty("standin.ip", "127.0.0.1") + ":443");
        Thread.currentThread().join();
    }
}

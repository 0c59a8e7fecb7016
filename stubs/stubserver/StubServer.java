// Stand-in for the app's server: answers every api/... path the app calls from state kept in memory, stores uploaded
// pictures and sounds and serves them back by path for any host; SMS codes go to the log. Run: main [port].
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import stubserver.Model.Comment;
import stubserver.Model.Follow;
import stubserver.Model.Notice;
import stubserver.Model.Picture;
import stubserver.Model.User;
import stubserver.Model.Vote;
import stubserver.Model.Work;

public class StubServer implements HttpHandler {
    public final Model model = new Model();
    private final Map<String, Function<Request, Object>> routes = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonArray areas;
    private final Random random = new Random();
    private HttpServer server;

    public StubServer() {
        areas = gson.fromJson(new InputStreamReader(StubServer.class.getResourceAsStream("areas.json"), StandardCharsets.UTF_8), JsonArray.class);
        on(true, this::account, "verifycodes/getcode", "user/register", "user/login", "user/logout", "user/forgetpassword");
        on(false, this::account, "user/manage", "user/pushset", "user/modifypassword");
        on(false, this::messages, "user/mymessages", "user/mycommonts", "user/myvotes", "user/myfollows");
        on(false, this::galleries, "galleries/add", "galleries/update");
        on(true, this::galleries, "galleries/collectionlist");
        on(false, this::collections, "collections/list", "collections/add", "collections/update", "collections/del",
                "collections/addcollectiontogallery", "collections/delcollectiontogallery", "collections/collectionstogallery");
        on(false, this::upload, "images/uploadimages");
        on(true, this::front, "front/new", "front/hot", "front/near");
        on(false, this::front, "front/follownew");
        on(false, this::follows, "follows/add", "follows/del", "follows/fans", "follows/follow");
        on(false, this::votes, "votes/add", "votes/del");
        on(true, this::votes, "votes/list");
        on(false, this::comments, "commonts/add");
        on(true, this::comments, "commonts/commontslist");
        on(false, this::signin, "signin/add");
        on(true, this::misc, "area/province", "area/city", "feedbacks/add", "admin/notify");
    }

    private void on(boolean open, Function<Request, Object> handler, String... paths) {
        for (String p : paths) routes.put(p, r -> open || r.me != null ? handler.apply(r) : fail("请登录"));
    }

    public static StubServer start(int port) {
        StubServer s = new StubServer();
        try {
            s.server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.server.createContext("/", s);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server on port " + s.port());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
            String key = path.startsWith("/api/") ? path.substring(5) : path.substring(1);
            Function<Request, Object> handler = routes.get(key);
            byte[] out;
            String type, log;
            int status = HttpURLConnection.HTTP_OK;
            synchronized (model) {
                if (handler != null) {
                    Map<?, ?> answer = (Map<?, ?>) handler.apply(new Request(ex, key, model));
                    out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
                    type = "application/json; charset=utf-8";
                    log = answer.get("success") + " " + answer.get("details");
                } else {
                    out = file(key);
                    type = key.endsWith(".png") ? "image/png" : key.matches(".*\\.jpe?g(@.*)?") ? "image/jpeg" : "application/octet-stream";
                    log = out == null ? "404" : out.length + " bytes";
                    if (out == null) {
                        status = HttpURLConnection.HTTP_NOT_FOUND;
                        out = gson.toJson(fail("不存在")).getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
            System.out.println(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " -> " + log);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
        } finally {
            ex.close();
        }
    }

    /** A stored file by path; a trailing "@..." size suffix is ignored and a "small_" name prefix accepted. */
    private byte[] file(String path) {
        int at = path.indexOf('@');
        if (at >= 0) path = path.substring(0, at);
        byte[] b = model.files.get(path);
        int s = path.lastIndexOf('/') + 1;
        if (b == null && path.startsWith("small_", s)) b = model.files.get(path.substring(0, s) + path.substring(s + 6));
        return b;
    }

    // ---------------------------------------------------------------- accounts

    private Object account(Request r) {
        String mobile = r.get("mobile"), password = r.get("password");
        User u = r.action.equals("user/register") || r.action.equals("user/login") || r.action.equals("user/forgetpassword")
                || r.action.equals("verifycodes/getcode") ? model.userByMobile(mobile) : r.me;
        switch (r.action) {
            case "verifycodes/getcode": {
                String type = r.get("type");
                if (mobile.isEmpty()) return fail("手机号不能为空");
                if (type.equals("register") && u != null) return fail("该手机号已注册");
                if (type.equals("forget") && u == null) return fail("该手机号未注册");
                if (!type.equals("register") && !type.equals("forget")) return fail("验证码类型错误");
                String code = String.format("%06d", random.nextInt(1000000));
                model.codes.put(mobile + "/" + type, code);
                System.out.println("SMS to " + mobile + " (" + type + "): " + code);
                return ok(m());
            }
            case "user/register": {
                if (mobile.isEmpty()) return fail("手机号不能为空");
                if (u != null) return fail("该手机号已注册");
                if (password.isEmpty()) return fail("密码不能为空");
                if (!r.get("verifycode").equals(model.code(mobile, "register"))) return fail("验证码错误");
                model.codes.remove(mobile + "/register");
                u = new User();
                u.id = model.nextId();
                u.mobile = mobile;
                u.password = password;
                u.created_at = u.updated_at = now("yyyy-MM-dd HH:mm:ss");
                model.users.add(u);
                return ok(user(u, u));
            }
            case "user/login": {
                if (u == null) return fail("用户不存在");
                if (!u.password.equals(password)) return fail("密码错误");
                try {
                    if (!r.get("latitude").isEmpty()) {
                        double lat = Double.parseDouble(r.get("latitude")), lng = Double.parseDouble(r.get("longitude"));
                        u.latitude = lat;
                        u.longitude = lng;
                    }
                } catch (NumberFormatException ignored) {
                }
                u.login_time = now("yyyy-MM-dd HH:mm:ss");
                u.login_ip = r.ex.getRemoteAddress().getAddress().getHostAddress();
                String token = UUID.randomUUID().toString();
                model.sessions.put(token, u);
                r.ex.getResponseHeaders().add("Set-Cookie", "SESSID=" + token + "; Path=/");
                return ok(user(u, u));
            }
            case "user/logout":
                if (r.token != null) model.sessions.remove(r.token);
                return ok(m());
            case "user/forgetpassword":
                if (u == null) return fail("用户不存在");
                if (!r.get("verifycode").equals(model.code(mobile, "forget"))) return fail("验证码错误");
                if (password.isEmpty()) return fail("密码不能为空");
                model.codes.remove(mobile + "/forget");
                u.password = password;
                return ok(m());
            case "user/modifypassword":
                if (!u.password.equals(r.get("oldpassword"))) return fail("原密码错误");
                if (password.isEmpty()) return fail("密码不能为空");
                u.password = password;
                return ok(m());
            case "user/pushset":
                u.push = r.get("push");
                return ok(m());
            default: // user/manage
                return ok(user(u, u));
        }
    }

    private Object messages(Request r) {
        User me = r.me;
        List<Object> rows = new ArrayList<>();
        switch (r.action) {
            case "user/mymessages":
                for (Notice n : model.notices) {
                    if (n.user == me && !n.delivered) {
                        n.delivered = true;
                        rows.add(m("message", n.message, "created_at", n.created_at));
                    }
                }
                return ok(m("votes_unread_num", "" + count(votesOn(me), v -> !v.read),
                        "commonts_unread_num", "" + count(commentsOn(me), c -> !c.read),
                        "follows_unread_num", "" + count(fansOf(me), f -> !f.read), "notify_list", rows));
            case "user/mycommonts":
                for (Comment c : commentsOn(me)) {
                    c.read = true;
                    rows.add(comment(c));
                }
                break;
            case "user/myvotes":
                for (Vote v : votesOn(me)) {
                    v.read = true;
                    rows.add(praise(v.user, v.work, v.created_at));
                }
                break;
            default: // user/myfollows
                for (Follow f : fansOf(me)) {
                    f.read = true;
                    rows.add(fan(f, f.from, me));
                }
        }
        return ok(page(rows, r));
    }

    // ---------------------------------------------------------------- galleries and works

    private Object galleries(Request r) {
        User me = r.me;
        switch (r.action) {
            case "galleries/add":
                if (me.gallery != null) return fail("艺术馆已存在");
                if (r.get("name").isEmpty()) return fail("艺术馆名称不能为空");
                me.gallery = new Model.Gallery();
                me.gallery.id = model.nextId();
                me.gallery.created_at = now("yyyy-MM-dd HH:mm:ss");
                profile(me, r);
                return ok(user(me, me));
            case "galleries/update":
                if (me.gallery == null) return fail("艺术馆不存在");
                if (r.get("name").isEmpty()) return fail("艺术馆名称不能为空");
                profile(me, r);
                return ok(user(me, me));
            default: { // galleries/collectionlist
                User u = model.user(r.get("user_id"));
                if (u == null || u.gallery == null) return fail("艺术馆不存在");
                List<Object> rows = new ArrayList<>();
                for (Work w : model.worksOf(u, true)) rows.add(work(w, me));
                return ok(m("user_info", user(u, me), "collections_num", "" + rows.size(), "collections_list", rows));
            }
        }
    }

    private void profile(User u, Request r) {
        u.gallery.name = r.get("name");
        if (r.fields.containsKey("children_name")) u.children_name = r.get("children_name");
        if (r.fields.containsKey("gender")) u.gender = r.get("gender");
        if (r.fields.containsKey("birthday")) u.birthday = r.get("birthday");
        if (r.fields.containsKey("address_id")) {
            u.address_id = r.get("address_id");
            for (JsonElement p : areas) {
                JsonObject province = p.getAsJsonObject();
                if (province.get("provinceid").getAsString().equals(u.address_id)) u.city = province.get("province").getAsString();
                if (province.has("cities")) {
                    for (JsonElement c : province.getAsJsonArray("cities")) {
                        if (c.getAsJsonObject().get("cityid").getAsString().equals(u.address_id)) u.city = c.getAsJsonObject().get("city").getAsString();
                    }
                }
            }
        }
        u.updated_at = now("yyyy-MM-dd HH:mm:ss");
    }

    private Object collections(Request r) {
        User me = r.me;
        Work w = model.work(r.get("id"));
        if (w != null && w.user != me) w = null;
        switch (r.action) {
            case "collections/list": {
                List<Object> rows = new ArrayList<>();
                for (Work x : model.worksOf(me, false)) rows.add(work(x, me));
                return ok(m("user_info", user(me, me), "collections_list", page(rows, r)));
            }
            case "collections/add":
                if (!r.files.containsKey("images")) return fail("请选择作品图片");
                w = new Work();
                w.id = model.nextId();
                w.user = me;
                w.created_at = now("yyyy-MM-dd HH:mm:ss");
                edit(w, r);
                model.works.add(0, w);
                return ok(work(w, me));
            case "collections/update":
                if (w == null) return fail("作品不存在");
                edit(w, r);
                return ok(work(w, me));
            case "collections/del": {
                if (w == null) return fail("作品不存在");
                Work gone = w;
                model.works.remove(gone);
                model.votes.removeIf(v -> v.work == gone);
                model.comments.removeIf(c -> c.work == gone);
                return ok(m());
            }
            case "collections/collectionstogallery":
                if (me.gallery == null) return fail("展馆不存在");
                for (String id : r.get("add_ids").split(",")) show(me, id, true);
                for (String id : r.get("del_ids").split(",")) show(me, id, false);
                return ok(m());
            default: // collections/addcollectiontogallery, collections/delcollectiontogallery
                if (me.gallery == null) return fail("展馆不存在");
                if (w == null) return fail("作品不存在");
                w.shown = r.action.equals("collections/addcollectiontogallery");
                return ok(work(w, me));
        }
    }

    private void show(User me, String id, boolean shown) {
        Work w = model.work(id.trim());
        if (w != null && w.user == me) w.shown = shown;
    }

    private void edit(Work w, Request r) {
        if (r.fields.containsKey("name")) w.name = r.get("name");
        if (r.fields.containsKey("description")) w.description = r.get("description");
        if (r.fields.containsKey("address")) w.address = r.get("address");
        if (r.fields.containsKey("addtoGallery")) w.shown = r.get("addtoGallery").equals("1") && w.user.gallery != null;
        if (r.files.containsKey("images")) {
            w.images.clear();
            w.images.add(store(r, "images"));
        }
        if (r.get("record_del").equals("1")) w.record = "";
        if (r.files.containsKey("record")) {
            Picture p = store(r, "record");
            w.record = p.full_path + "/" + p.name;
        }
        w.updated_at = now("yyyy-MM-dd HH:mm:ss");
    }

    private Object upload(Request r) {
        String field = r.files.containsKey("avatar") ? "avatar" : r.files.containsKey("cover") ? "cover" : null;
        if (field == null) return fail("请选择图片");
        Picture p = store(r, field);
        if (field.equals("avatar")) r.me.avatar = p.full_path + "/" + p.name;
        else r.me.cover = p.full_path + "/" + p.name;
        return ok(picture(p));
    }

    /** Stores an uploaded file; a picture gets its size and average colour. */
    private Picture store(Request r, String field) {
        byte[] data = r.files.get(field);
        String file = r.fileNames.get(field);
        Picture p = new Picture();
        p.full_path = "upload/" + now("yyyyMMdd");
        p.name = model.nextId() + (file.lastIndexOf('.') >= 0 ? file.substring(file.lastIndexOf('.')).toLowerCase() : ".jpg");
        model.files.put(p.full_path + "/" + p.name, data);
        BufferedImage img = null;
        try {
            img = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException ignored) {
        }
        if (img != null) {
            p.width = img.getWidth();
            p.height = img.getHeight();
            long red = 0, green = 0, blue = 0, n = 0;
            int step = Math.max(1, Math.max(p.width, p.height) / 200);
            for (int y = 0; y < p.height; y += step) {
                for (int x = 0; x < p.width; x += step) {
                    int c = img.getRGB(x, y);
                    red += (c >> 16) & 255;
                    green += (c >> 8) & 255;
                    blue += c & 255;
                    n++;
                }
            }
            p.preload_color = String.format("%02x%02x%02x", red / n, green / n, blue / n);
        }
        return p;
    }

    // ---------------------------------------------------------------- discover

    private Object front(Request r) {
        List<User> galleries = new ArrayList<>();
        for (User u : model.users) if (u.gallery != null && model.worksOf(u, true).size() >= 2) galleries.add(u);
        galleries.sort(Comparator.comparingInt((User u) -> Integer.parseInt(u.gallery.id)).reversed());
        boolean near = r.action.equals("front/near");
        if (r.action.equals("front/hot")) {
            galleries.sort(Comparator.comparingInt((User u) -> -count(model.votes, v -> v.work.user == u)));
        } else if (r.action.equals("front/follownew")) {
            galleries.removeIf(u -> model.follow(r.me, u) == null);
        } else if (near) {
            double lat = number(r.get("latitude")), lng = number(r.get("longitude"));
            galleries.sort(Comparator.comparingDouble((User u) -> Math.hypot(u.latitude - lat,
                    (u.longitude - lng) * Math.cos(Math.toRadians(lat)))));
        }
        List<Object> rows = new ArrayList<>();
        for (User u : galleries) {
            List<Object> shown = new ArrayList<>();
            for (Work w : model.worksOf(u, true).subList(0, 2)) {
                Picture p = w.images.get(0);
                shown.add(m("id", w.id, "image", p.full_path + "/small_" + p.name, "preload_color", p.preload_color));
            }
            rows.add(m("user_id", u.id, "gallery_id", u.gallery.id, "name", u.gallery.name, "children_name", u.children_name,
                    "avatar", u.avatar, "gender", u.gender, "birthday", u.birthday, "city", u.city,
                    "total_fans", "" + fansOf(u).size(), "index_collections", near ? gson.toJson(shown) : shown));
        }
        return ok(page(rows, r));
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- social

    private Object follows(Request r) {
        User me = r.me, to = model.user(r.get("to"));
        Follow f = model.follow(me, to);
        switch (r.action) {
            case "follows/add":
                if (to == null) return fail("用户不存在");
                if (to == me) return fail("不能关注自己");
                if (f != null) return fail("已关注");
                f = new Follow();
                f.from = me;
                f.to = to;
                f.created_at = now("yyyy-MM-dd HH:mm:ss");
                model.follows.add(0, f);
                return ok(m());
            case "follows/del":
                if (f == null) return fail("未关注");
                model.follows.remove(f);
                return ok(m());
            default: { // follows/fans, follows/follow
                boolean fans = r.action.equals("follows/fans");
                String search = r.get("search");
                List<Object> rows = new ArrayList<>();
                for (Follow x : model.follows) {
                    User other = fans ? x.from : x.to;
                    if ((fans ? x.to : x.from) == me && (other.children_name.contains(search) || other.mobile.contains(search))) {
                        rows.add(fan(x, other, me));
                    }
                }
                return ok(m("votes_list", page(rows, r)));
            }
        }
    }

    private Object votes(Request r) {
        Work w = model.work(r.get("collection_id"));
        if (w == null) return fail("作品不存在");
        Vote v = r.me == null ? null : model.vote(r.me, w);
        switch (r.action) {
            case "votes/add":
                if (v != null) return fail("已经赞过了");
                v = new Vote();
                v.user = r.me;
                v.work = w;
                v.created_at = now("yyyy-MM-dd HH:mm:ss");
                model.votes.add(0, v);
                return ok(m("total_vote", "" + count(model.votes, x -> x.work == w)));
            case "votes/del":
                if (v == null) return fail("还没有赞过");
                model.votes.remove(v);
                return ok(m("total_vote", "" + count(model.votes, x -> x.work == w)));
            default: { // votes/list
                List<Object> rows = new ArrayList<>();
                for (Vote x : model.votes) if (x.work == w) rows.add(praise(x.user, w, x.created_at));
                return ok(page(rows, r));
            }
        }
    }

    private Object comments(Request r) {
        Work w = model.work(r.get("collection_id"));
        if (w == null) return fail("作品不存在");
        if (r.action.equals("commonts/add")) {
            if (r.get("commont").isEmpty()) return fail("评论内容不能为空");
            Comment c = new Comment();
            c.id = model.nextId();
            c.user = r.me;
            c.work = w;
            c.text = r.get("commont");
            c.created_at = now("yyyy-MM-dd HH:mm:ss");
            model.comments.add(0, c);
            return ok(comment(c));
        }
        List<Object> rows = new ArrayList<>();
        for (Comment c : model.comments) if (c.work == w) rows.add(comment(c));
        return ok(page(rows, r));
    }

    private Object signin(Request r) {
        String today = now("yyyy-MM-dd");
        if (today.equals(r.me.sign_day)) return fail("今天已经签到过了");
        r.me.sign_day = today;
        r.me.total_integration += 5;
        return ok(m("total_integration", "" + r.me.total_integration, "sign_today", "1"));
    }

    private Object misc(Request r) {
        switch (r.action) {
            case "area/province": {
                List<Object> rows = new ArrayList<>();
                for (JsonElement p : areas) {
                    rows.add(m("province", p.getAsJsonObject().get("province").getAsString(),
                            "provinceid", p.getAsJsonObject().get("provinceid").getAsString()));
                }
                return ok(rows);
            }
            case "area/city": {
                Map<String, Object> cities = m();
                for (JsonElement p : areas) {
                    if (p.getAsJsonObject().has("cities")) cities.put(p.getAsJsonObject().get("provinceid").getAsString(), p.getAsJsonObject().get("cities"));
                }
                return ok(cities);
            }
            case "feedbacks/add":
                if (r.get("content").isEmpty()) return fail("内容不能为空");
                model.feedbacks.add(r.get("content"));
                return ok(m());
            default: { // admin/notify: a system notice from the operator
                User u = model.userByMobile(r.get("mobile"));
                if (u == null) return fail("用户不存在");
                if (r.get("message").isEmpty()) return fail("内容不能为空");
                Notice n = new Notice();
                n.user = u;
                n.message = r.get("message");
                n.created_at = now("yyyy-MM-dd HH:mm:ss");
                model.notices.add(n);
                return ok(m());
            }
        }
    }

    // ---------------------------------------------------------------- JSON rows

    private Map<String, Object> user(User u, User viewer) {
        Map<String, Object> j = m("id", u.id, "mobile", u.mobile, "children_name", u.children_name, "avatar", u.avatar,
                "cover", u.cover, "birthday", u.birthday, "gender", u.gender, "city", u.city, "address_id", u.address_id,
                "status", "1", "push", u.push, "login_time", u.login_time, "login_ip", u.login_ip,
                "created_at", u.created_at, "updated_at", u.updated_at, "total_integration", "" + u.total_integration,
                "total_fans", "" + fansOf(u).size(), "follows_num", "" + count(model.follows, f -> f.from == u),
                "total_collections", "" + model.worksOf(u, false).size(),
                "message_num", "" + (count(votesOn(u), v -> !v.read) + count(commentsOn(u), c -> !c.read)
                        + count(fansOf(u), f -> !f.read) + count(model.notices, n -> n.user == u && !n.delivered)),
                "sign_today", now("yyyy-MM-dd").equals(u.sign_day) ? "1" : "0",
                "myfollow", viewer != null && model.follow(viewer, u) != null ? "1" : "0");
        if (u.gallery != null) j.put("gallery", m("id", u.gallery.id, "name", u.gallery.name, "user_id", u.id, "created_at", u.gallery.created_at));
        return j;
    }

    private Map<String, Object> work(Work w, User viewer) {
        return m("id", w.id, "collection_id", w.id, "user_id", w.user.id, "name", w.name, "description", w.description,
                "address", w.address, "record", w.record, "addtoGallery", w.shown ? "1" : "0", "images", pictures(w),
                "total_vote", "" + count(model.votes, v -> v.work == w), "commonts_num", "" + count(model.comments, c -> c.work == w),
                "myvote", viewer != null && model.vote(viewer, w) != null ? "1" : "0", "created_at", w.created_at, "updated_at", w.updated_at);
    }

    private List<Object> pictures(Work w) {
        List<Object> l = new ArrayList<>();
        for (Picture p : w.images) l.add(picture(p));
        return l;
    }

    private Map<String, Object> picture(Picture p) {
        return m("full_path", p.full_path, "name", p.name, "width", "" + p.width, "height", "" + p.height, "preload_color", p.preload_color);
    }

    /** A row of who praised (or commented on) a work. */
    private Map<String, Object> praise(User u, Work w, String at) {
        return m("user_id", u.id, "mobile", u.mobile, "children_name", u.children_name, "avatar", u.avatar, "created_at", at,
                "collection_id", w.id, "collection_user_id", w.user.id, "images", pictures(w));
    }

    private Map<String, Object> comment(Comment c) {
        Map<String, Object> j = praise(c.user, c.work, c.created_at);
        j.put("id", c.id);
        try {
            j.put("commont", URLEncoder.encode(c.text, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return j;
    }

    /** A follows row about the other user; friend tells whether the viewer follows that user. */
    private Map<String, Object> fan(Follow f, User other, User viewer) {
        return m("from", f.from.id, "to", f.to.id, "user_id", other.id, "mobile", other.mobile, "children_name", other.children_name,
                "avatar", other.avatar, "gender", other.gender, "birthday", other.birthday, "city", other.city,
                "created_at", f.created_at, "friend", model.follow(viewer, other) != null ? "1" : "0");
    }

    private List<Vote> votesOn(User u) {
        List<Vote> l = new ArrayList<>();
        for (Vote v : model.votes) if (v.work.user == u && v.user != u) l.add(v);
        return l;
    }

    private List<Comment> commentsOn(User u) {
        List<Comment> l = new ArrayList<>();
        for (Comment c : model.comments) if (c.work.user == u && c.user != u) l.add(c);
        return l;
    }

    private List<Follow> fansOf(User u) {
        List<Follow> l = new ArrayList<>();
        for (Follow f : model.follows) if (f.to == u) l.add(f);
        return l;
    }

    // ---------------------------------------------------------------- helpers

    private static <T> int count(List<T> l, Predicate<T> p) {
        int n = 0;
        for (T t : l) if (p.test(t)) n++;
        return n;
    }

    /** Page "page" (1-based, 10 rows) of the rows; all rows when no page is asked. */
    private static List<Object> page(List<Object> rows, Request r) {
        if (r.get("page").isEmpty()) return rows;
        int from = ((int) number(r.get("page")) - 1) * 10;
        if (from < 0 || from >= rows.size()) return Collections.emptyList();
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + 10)));
    }

    private static String now(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static Map<String, Object> ok(Object data) {
        return m("success", "true", "details", "成功", "data", data);
    }

    private static Map<String, Object> fail(String details) {
        return m("success", "false", "details", details, "data", m());
    }
}

// Stand-in for the app's server: the state it keeps in memory (users, galleries, works, votes, comments,
// follows, notices, SMS codes, sessions and stored files). Lists hold the newest rows first.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Model {
    public static class User {
        public String id, mobile, password, children_name = "", avatar = "", cover = "", birthday = "", gender = "",
                city = "", address_id = "", push = "1", login_time = "", login_ip = "", sign_day = "", created_at, updated_at;
        public int total_integration;
        public double latitude, longitude;
        public Gallery gallery;
    }

    public static class Gallery {
        public String id, name, created_at;
    }

    public static class Picture {
        public String full_path, name, preload_color = "";
        public int width, height;
    }

    public static class Work {
        public String id, name = "", description = "", address = "", record = "", created_at, updated_at;
        public User user;
        public boolean shown;
        public final List<Picture> images = new ArrayList<>();
    }

    public static class Comment {
        public String id, text, created_at;
        public User user;
        public Work work;
        public boolean read;
    }

    public static class Vote {
        public User user;
        public Work work;
        public String created_at;
        public boolean read;
    }

    public static class Follow {
        public User from, to;
        public String created_at;
        public boolean read;
    }

    public static class Notice {
        public User user;
        public String message, created_at;
        public boolean delivered;
    }

    public final List<User> users = new ArrayList<>();
    public final List<Work> works = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Vote> votes = new ArrayList<>();
    public final List<Follow> follows = new ArrayList<>();
    public final List<Notice> notices = new ArrayList<>();
    public final List<String> feedbacks = new ArrayList<>();
    /** SMS codes by "mobile/type" (type register or forget). */
    public final Map<String, String> codes = new HashMap<>();
    /** Session cookie value -> user. */
    public final Map<String, User> sessions = new HashMap<>();
    /** Stored files by path ("upload/20250101/12.jpg"). */
    public final Map<String, byte[]> files = new HashMap<>();
    private int seq;

    public String nextId() {
        return String.valueOf(++seq);
    }

    public String code(String mobile, String type) {
        return codes.get(mobile + "/" + type);
    }

    public User user(String id) {
        for (User u : users) if (u.id.equals(id)) return u;
        return null;
    }

    public User userByMobile(String mobile) {
        for (User u : users) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    public Work work(String id) {
        for (Work w : works) if (w.id.equals(id)) return w;
        return null;
    }

    public List<Work> worksOf(User u, boolean shownOnly) {
        List<Work> l = new ArrayList<>();
        for (Work w : works) if (w.user == u && (w.shown || !shownOnly)) l.add(w);
        return l;
    }

    public Vote vote(User u, Work w) {
        for (Vote v : votes) if (v.user == u && v.work == w) return v;
        return null;
    }

    public Follow follow(User from, User to) {
        for (Follow f : follows) if (f.from == from && f.to == to) return f;
        return null;
    }
}

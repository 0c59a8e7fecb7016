/*
 * Serializable record of one follow relation plus profile fields, all strings. friend is the only
 * field with a setter, so it is the one a caller can change after parsing.
 */
package entity;

import java.io.Serializable;

/**
 * 关注关系: from 关注了 to, friend 为我是否关注了对方
 */
public class FansBean implements Serializable {
    private String from;
    private String to;
    private String avatar;
    /**
     * Name and gender default to "" and friend to "0", so these getters return a value when the
     * source omits them.
     */
    private String children_name = "";
    private String gender = "";
    private String birthday;
    private String city;
    private String friend = "0";
    private String created_at;

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getChildren_name() {
        return children_name;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getCity() {
        return city;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getFriend() {
        return friend;
    }

    public void setFriend(String friend) {
        this.friend = friend;
    }
}

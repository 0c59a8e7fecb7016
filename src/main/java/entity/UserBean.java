/*
 * Serializable profile of one user, with counters and an optional gallery. All values are strings:
 * counts default to "0", and name, gender and sign_today default to "". Those getters therefore
 * return a value when the source omits them. myfollow is the only field with a setter.
 */
package entity;

import java.io.Serializable;

/**
 * 用户(孩子)信息
 */
public class UserBean implements Serializable {
    private String id;
    private String mobile;
    private String children_name = "";
    private String avatar;
    private String cover;
    private String birthday;
    private String gender = "";
    private String city;
    private String status;
    private String created_at;
    private String updated_at;
    private String login_time;
    private String login_ip;
    /**
     * Counts are kept as strings starting at "0", so callers parse them when they need numbers.
     */
    private String total_integration = "0";
    private String total_fans = "0";
    private String follows_num = "0";
    private String message_num = "0";
    /**
     * Defaults to an empty string, unlike the counters and myfollow, which start at "0".
     */
    private String sign_today = "";
    private String myfollow = "0";
    /**
     * No default, so it is null when the data has no gallery. Check it before calling
     * getGallery().getName().
     */
    private GalleryBean gallery;

    public String getId() {
        return id;
    }

    public String getMobile() {
        return mobile;
    }

    public String getChildren_name() {
        return children_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCover() {
        return cover;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getGender() {
        return gender;
    }

    public String getCity() {
        return city;
    }

    public String getStatus() {
        return status;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String getLogin_time() {
        return login_time;
    }

    public String getLogin_ip() {
        return login_ip;
    }

    public String getTotal_integration() {
        return total_integration;
    }

    public String getTotal_fans() {
        return total_fans;
    }

    public String getFollows_num() {
        return follows_num;
    }

    public String getMessage_num() {
        return message_num;
    }

    public String getSign_today() {
        return sign_today;
    }

    public String getMyfollow() {
        return myfollow;
    }

    public void setMyfollow(String myfollow) {
        this.myfollow = myfollow;
    }

    public GalleryBean getGallery() {
        return gallery;
    }

    /**
     * 用户的艺术馆
     */
    public static class GalleryBean implements Serializable {
        /**
         * Both fields stay null unless the parser sets them.
         */
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}

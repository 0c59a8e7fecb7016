/*
 * Serializable gallery entry with the same profile fields as DistanceBean. Here the cover works
 * are parsed into IndexCollection objects instead of being kept as JSON text.
 */
package entity;

import java.io.Serializable;

/**
 * 发现列表中的艺术馆
 */
public class MeseurmBean implements Serializable {
    private String user_id;
    private String gallery_id;
    private String name;
    private String avatar;
    private String birthday;
    private String city;
    private String total_fans = "0";
    /**
     * Has no default, so it is null when absent, unlike the counts. Callers check it before
     * iterating.
     */
    private IndexCollection[] index_collections;

    public String getUser_id() {
        return user_id;
    }

    public String getGallery_id() {
        return gallery_id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getCity() {
        return city;
    }

    public String getTotal_fans() {
        return total_fans;
    }

    public IndexCollection[] getIndex_collections() {
        return index_collections;
    }

    /**
     * 艺术馆封面上的作品
     */
    public static class IndexCollection implements Serializable {
        /**
         * Both fields default to empty strings.
         */
        private String image = "";
        private String preload_color = "";

        public String getImage() {
            return image;
        }

        public String getPreload_color() {
            return preload_color;
        }
    }
}

/*
 * Read-only Serializable record of a nearby gallery. Every field is a string and has only a
 * getter.
 */
package entity;

import java.io.Serializable;

/**
 * 附近的艺术馆, index_collections 为 JSON 数组字符串
 */
public class DistanceBean implements Serializable {
    private String user_id;
    private String gallery_id;
    private String name;
    private String avatar;
    private String birthday;
    private String city;
    /**
     * Defaults keep these non-null when the source omits them: fans read as "0" and collections as
     * an empty JSON array "[]".
     */
    private String total_fans = "0";
    private String index_collections = "[]";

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

    public String getIndex_collections() {
        return index_collections;
    }
}

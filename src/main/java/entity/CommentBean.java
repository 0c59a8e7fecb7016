package entity;

import java.io.Serializable;

/**
 * 作品的评论
 */
public class CommentBean implements Serializable {
    private String user_id = "";
    private String collection_user_id = "";
    private String mobile = "";
    private String children_name = "";
    private String avatar;
    private String commont = "";
    private String created_at;

    public String getUser_id() {
        return user_id;
    }

    public String getCollection_user_id() {
        return collection_user_id;
    }

    public String getMobile() {
        return mobile;
    }

    public String getChildren_name() {
        return children_name;
    }

    public void setChildren_name(String children_name) {
        this.children_name = children_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCommont() {
        return commont;
    }

    public String getCreated_at() {
        return created_at;
    }
}

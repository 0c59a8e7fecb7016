/*
 * The added field starts as an empty string rather than null.
 */
package entity;

/**
 * 作品的评论: 与评论消息同样的字段, 另有作品作者的 id
 */
public class CommentBean extends MessagePraiseBean {
    private String collection_user_id = "";

    public String getCollection_user_id() {
        return collection_user_id;
    }
}

/*
 * Serializable notification holding a text, a timestamp and a read flag. id has no getter, and
 * isRead is the only field with a setter.
 */
package entity;

import java.io.Serializable;

/**
 * 系统通知, 也由 DbUtils 存在本地数据库(id 为其主键)
 */
public class MessageBean implements Serializable {
    private int id;
    private String message;
    private String created_at;
    /**
     * false until setIsRead marks the message.
     */
    private boolean isRead;

    public String getMessage() {
        return message;
    }

    public String getCreated_at() {
        return created_at;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }
}

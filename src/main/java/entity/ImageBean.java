/*
 * Serializable description of one image: its path, name and size, with width and height kept as
 * strings.
 */
package entity;

import java.io.Serializable;

/**
 * 作品的一张图片
 */
public class ImageBean implements Serializable {
    private String full_path;
    private String name;
    private String width;
    private String height;
    /**
     * Empty string rather than null when no preload color is given.
     */
    private String preload_color = "";

    public String getFull_path() {
        return full_path;
    }

    public String getName() {
        return name;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getPreload_color() {
        return preload_color;
    }
}

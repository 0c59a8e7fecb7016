package entity;

import java.io.Serializable;

/**
 * 作品的地点, 由 LocationActivity 通过 EventBus 发出
 */
public class LocationBean implements Serializable {
    private String area;

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}

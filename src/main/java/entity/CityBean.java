/*
 * Serializable holder for a city's id and name, both strings with getters and setters.
 */
package entity;

import java.io.Serializable;

/**
 * 城市
 */
public class CityBean implements Serializable {
    private String cityid;
    private String city;

    public String getCityid() {
        return cityid;
    }

    public void setCityid(String cityid) {
        this.cityid = cityid;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}

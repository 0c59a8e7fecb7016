/*
 * Serializable pair of a province id and name, read-only through getters.
 */
package entity;

import java.io.Serializable;

/**
 * 省份
 */
public class ProvinceBean implements Serializable {
    private String provinceid;
    private String province;

    public String getProvinceid() {
        return provinceid;
    }

    public String getProvince() {
        return province;
    }
}

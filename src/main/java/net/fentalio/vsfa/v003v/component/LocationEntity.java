package net.fentalio.vsfa.v003v.component;

/**
 * 位置选择列表中的一项：名称、地址与经纬度
 */
public class LocationEntity {
    private String name;
    private String address;
    private double lon;
    private double lan;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLan() {
        return lan;
    }

    public void setLan(double lan) {
        this.lan = lan;
    }
}

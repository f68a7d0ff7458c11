// Stand-in for the Baidu location SDK (com.baidu.location): a point of interest near a fix. The stand-in
// client has no POI service, so it never returns any.
package com.baidu.location;

public class Poi {
    private String id;
    private String name;
    private String addr;
    private String tags;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddr() {
        return addr;
    }

    public String getTags() {
        return tags;
    }
}

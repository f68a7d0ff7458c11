/*
 * Plain data holder for a WoShou configuration: a sales block and a gifts block, each with package
 * level, total count and typed object IDs.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import java.util.List;

public class WoShouConfig {
    public ConfigObj SalesObj;

    public ConfigObj GiftsObj;

    public static class ConfigObj {
        public String PackageLevel;

        public String TotalCount;

        public List<Obj> ObjList;

    }

    public static class Obj {
        public String ObjType;

        public String ObjID;

    }
}

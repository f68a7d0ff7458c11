// Stand-in for EasyProtector (com.lahm.library): the packages of known app cloners and virtual containers,
// which callers extend with their own lists.
package com.lahm.library;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VirtualApkCheckUtil {
    private static final VirtualApkCheckUtil INSTANCE = new VirtualApkCheckUtil();

    public final List<String> virtualPkgs = new ArrayList<>(Arrays.asList(
            "com.bly.dkplat",
            "com.by.chaos",
            "com.lbe.parallel",
            "com.excelliance.dualaid",
            "com.lody.virtual",
            "com.qihoo.magic",
            "io.va.exposed",
            "com.parallel.space.lite"));

    public static VirtualApkCheckUtil getSingleInstance() {
        return INSTANCE;
    }
}

// Stand-in for vehicle-keyboard (com.parkingwang.keyboard): which keys the plate keyboard offers for each
// position of the number, with the local province first among the provinces.
package com.parkingwang.keyboard.engine;

import java.util.ArrayList;
import java.util.List;

public class KeyboardEngine {
    private static final String[][] PROVINCES = {
            {"北京", "京"}, {"天津", "津"}, {"上海", "沪"}, {"重庆", "渝"}, {"河北", "冀"}, {"山西", "晋"},
            {"辽宁", "辽"}, {"吉林", "吉"}, {"黑龙江", "黑"}, {"江苏", "苏"}, {"浙江", "浙"}, {"安徽", "皖"},
            {"福建", "闽"}, {"江西", "赣"}, {"山东", "鲁"}, {"河南", "豫"}, {"湖北", "鄂"}, {"湖南", "湘"},
            {"广东", "粤"}, {"海南", "琼"}, {"四川", "川"}, {"贵州", "贵"}, {"云南", "云"}, {"陕西", "陕"},
            {"甘肃", "甘"}, {"青海", "青"}, {"内蒙古", "蒙"}, {"广西", "桂"}, {"宁夏", "宁"}, {"新疆", "新"},
            {"西藏", "藏"}};
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";

    private String mLocalProvince;

    /** A province name such as "浙江省"; its short form is offered first for the first character. */
    public void setLocalProvinceName(String provinceName) {
        mLocalProvince = null;
        if (provinceName == null) {
            return;
        }
        for (String[] province : PROVINCES) {
            if (provinceName.startsWith(province[0])) {
                mLocalProvince = province[1];
                return;
            }
        }
    }

    /** The keys for the character at index: provinces first, then a letter, then letters and digits. */
    public List<String> getKeys(int index) {
        List<String> keys = new ArrayList<>();
        if (index == 0) {
            if (mLocalProvince != null) {
                keys.add(mLocalProvince);
            }
            for (String[] province : PROVINCES) {
                if (!province[1].equals(mLocalProvince)) {
                    keys.add(province[1]);
                }
            }
            return keys;
        }
        if (index > 1) {
            for (char c : DIGITS.toCharArray()) {
                keys.add(String.valueOf(c));
            }
        }
        for (char c : LETTERS.toCharArray()) {
            keys.add(String.valueOf(c));
        }
        return keys;
    }
}

/*
 * Maps sale-put status keys to display text and text colors. Keys are two-digit strings.
 * KEY_0102_正常 holds "01','02", the same "','"-joined form the DAO builds for status lists. Both
 * methods pass the key through valueOfNoNull before switching on it. Unknown keys fall to a
 * default branch in each method.
 */
package net.fentalio.vsfa.v114v.jmlxlsb;

import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class MS214_SalePutStatus {
  public static final String KEY_00_全部 = "00";

  /**
   * The combined key has its own display name "正常" and shares its color with 02.
   */
  public static final String KEY_0102_正常 = "01','02";
  public static final String KEY_01_待审核 = "01";

  public static final String KEY_02_审核通过 = "02";

  public static final String KEY_03_审核不通过 = "03";
  public static final String KEY_04_已取消 = "04";

  public static String getStatusDisplayName(String statusKey) {
    switch(TextUtils.valueOfNoNull(statusKey)){
      case KEY_00_全部:
        return "全部";
      case KEY_0102_正常:
        return "正常";
      case KEY_01_待审核:
        return "待审核";
      case KEY_02_审核通过:
        return "审核通过";
      case KEY_03_审核不通过:
        return "审核不通过";
      case KEY_04_已取消:
        return "已取消";
      default:
        // Unknown keys, including an empty one, are formatted into the z1123 resource string with
        // the raw key.
        return String.format(TextUtils.getString(R.string.z1123), statusKey);
    }
  }

  public static int getStatusDisplayTextColor(String statusKey) {
    switch(TextUtils.valueOfNoNull(statusKey)){
      // "00" has a display name but no case here, so it takes the default color.
      case KEY_0102_正常:
      case KEY_02_审核通过:
        return ResourceUtils.getColor(R.color.label_had_visited);
      case KEY_01_待审核:
        return ResourceUtils.getColor(R.color.primary_text);
      case KEY_03_审核不通过:
        return ResourceUtils.getColor(R.color.label_had_deliverd);
      case KEY_04_已取消:
        return ResourceUtils.getColor(R.color.label_need_delivery);
      default:
        return ResourceUtils.getColor(R.color.label_unfinish_visited);
    }
  }

}

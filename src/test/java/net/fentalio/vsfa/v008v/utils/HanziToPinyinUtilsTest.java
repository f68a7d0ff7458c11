package net.fentalio.vsfa.v008v.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HanziToPinyinUtilsTest {

    /** 商品/客户搜索:首字母、全拼、两者混合,从名称任意位置开始,不区分大小写 */
    @Test
    public void keywordMatchesInitialsFullPinyinOrMixed() {
        assertTrue(HanziToPinyinUtils.matchKeyWord2PinYin("可口可乐330ml", "kkkl", 7));
        assertTrue(HanziToPinyinUtils.matchKeyWord2PinYin("可口可乐330ml", "KeKou", 7));
        assertTrue(HanziToPinyinUtils.matchKeyWord2PinYin("可口可乐330ml", "kekkl", 7));
        assertTrue(HanziToPinyinUtils.matchKeyWord2PinYin("可口可乐330ml", "kl33", 7));
        assertTrue(HanziToPinyinUtils.matchKeyWord2PinYin("深圳南山便利店", "nsbl", 7));
        assertTrue(HanziToPinyinUtils.matchKeyWord2PinYin("任意名称", "", 7));
    }

    @Test
    public void nonMatchingKeywordAndCharactersBeyondTheLimitDoNotMatch() {
        assertFalse(HanziToPinyinUtils.matchKeyWord2PinYin("可口可乐", "xb", 7));
        assertFalse(HanziToPinyinUtils.matchKeyWord2PinYin("可口可乐", "kkkl", 3));
        assertFalse(HanziToPinyinUtils.matchKeyWord2PinYin(null, "k", 7));
    }

    /** 排序用的全拼:小写无声调,非汉字保留 */
    @Test
    public void convertsToLowercaseFullPinyin() {
        assertEquals("kekoukele330ml", HanziToPinyinUtils.converHanZiToPinYin("可口可乐330ml"));
        assertEquals("", HanziToPinyinUtils.converHanZiToPinYin(null));
    }
}

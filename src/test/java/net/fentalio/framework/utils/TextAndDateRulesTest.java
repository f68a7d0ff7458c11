package net.fentalio.framework.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TextAndDateRulesTest.App.class)
public class TextAndDateRulesTest {
    /** 框架的启动流程(BaseApplication.onCreate),不带具体业务 */
    public static class App extends net.fentalio.framework.BaseApplication {
        @Override
        protected void attachBaseContextNow(android.content.Context base) {
        }

        @Override
        protected void onCreateNowOnlyInAppMainProcess(long start) {
        }
    }

    /** 必填校验:null、空串、半角与全角空白都算没填;集合与输入框按内容判断 */
    @Test
    public void blankRules() {
        assertTrue(TextUtils.isEmptyOrOnlyWhiteSpace((String) null));
        assertTrue(TextUtils.isEmptyOrOnlyWhiteSpace(" \t\u3000"));
        assertFalse(TextUtils.isEmptyOrOnlyWhiteSpace(" a "));
        assertTrue(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(Collections.singletonList("")));
        assertEquals("", TextUtils.valueOfNoNull(null));
        assertEquals("12", TextUtils.valueOfNoNull(12));
        assertEquals("def", TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault("  ", "def"));
    }

    /** 拜访/指标值以逗号拼接保存:拆分时保留空项,NoEmptyItem去掉空项 */
    @Test
    public void splitSubstringAndSearch() {
        assertArrayEquals(new String[]{"a", "", "b", ""}, TextUtils.fastSplit(',', "a,,b,"));
        assertEquals(0, TextUtils.fastSplit(',', "").length);
        assertEquals(Arrays.asList("a", "b"), TextUtils.fastSplitWithNoEmptyItem(',', ",a,,b"));
        assertEquals("2024-05-01", TextUtils.substringSafely("2024-05-01 08:00:00 000", 10));
        assertEquals("2024", TextUtils.substringSafely("2024", 10));
        assertTrue(TextUtils.containsIgnoreCase("SKU-Abc", "aBC"));
        assertEquals("张三  ", TextUtils.padRight("张三", 4, ' '));
        assertEquals("a','b", TextUtils.join("','", Arrays.asList("a", "b")));
    }

    /** 单据时间按GMT+8保存为"yyyy-MM-dd HH:mm:ss SSS",界面只显示日期;Cookie过期时间用GMT */
    @Test
    public void dateRules() throws ParseException {
        Calendar c = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", "2024-02-29 23:30:00 000");
        assertEquals(29, c.get(Calendar.DAY_OF_MONTH));
        assertEquals("2024-02-29", DateTimeUtils.convertOldPattern2NewPattern("yyyy-MM-dd HH:mm:ss SSS", "2024-02-29 23:30:00 000", "yyyy-MM-dd"));
        assertEquals("Thu, 29 Feb 2024 15:30:00 GMT", DateTimeUtils.toGMTString(c));
        assertEquals("2024-02-29 23:30", DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm", c.getTimeInMillis()));
        try {
            DateTimeUtils.parse("yyyy-MM-dd", "29/02/2024");
            throw new AssertionError("ParseException expected");
        } catch (ParseException expected) {
        }
    }

    /** 手机号、身份证号、国内条码的校验 */
    @Test
    public void checkRules() {
        assertTrue(CheckUtils.isMobilePhoneNumber("13812345678"));
        assertFalse(CheckUtils.isMobilePhoneNumber("12812345678"));
        assertTrue(CheckUtils.isPhoneNumber("0755-12345678"));
        assertTrue(CheckUtils.isIDCardNumber("11010519491231002X"));
        assertFalse(CheckUtils.isIDCardNumber("110105194912310021"));
        assertTrue(CheckUtils.isValidChinaBarcode("6901234567892"));
        assertFalse(CheckUtils.isValidChinaBarcode("6901234567891"));
        IdCardUtil idCard = new IdCardUtil("11010519491231002X");
        assertEquals(0, idCard.isCorrect());
        assertEquals("女", idCard.getSexName());
        assertEquals(3, new IdCardUtil("110105194912310021").isCorrect());
        assertEquals(2, new IdCardUtil("110105194913310021").isCorrect());
    }
}

package net.fentalio.framework.utils;

import androidx.annotation.Nullable;

import java.util.Calendar;

import net.fentalio.framework.InnerClock;

/**
 * 居民身份证号的校验与信息读取(18位，或15位旧号)
 */
public class IdCardUtil {
    private final String mIdCardNumber;

    public IdCardUtil(@Nullable String idCardNumber) {
        mIdCardNumber = idCardNumber == null ? "" : idCardNumber.trim().toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * @return 0 正确；1 格式(位数或字符)不对；2 出生日期不对；3 校验位不对
     */
    public int isCorrect() {
        if (!mIdCardNumber.matches("^\\d{15}$") && !mIdCardNumber.matches("^\\d{17}[0-9X]$")) {
            return 1;
        }
        int year = getBirthYear();
        int month = Integer.parseInt(getBirthday().substring(4, 6));
        int day = Integer.parseInt(getBirthday().substring(6, 8));
        Calendar birthday = Calendar.getInstance();
        birthday.setLenient(false);
        birthday.clear();
        birthday.set(year, month - 1, day);
        try {
            birthday.getTimeInMillis();
        } catch (IllegalArgumentException ex) {
            return 2;
        }
        if (birthday.after(InnerClock.getCurrentCalendar())) {
            return 2;
        }
        if (mIdCardNumber.length() == 18 && !CheckUtils.isIDCardNumber(mIdCardNumber)) {
            return 3;
        }
        return 0;
    }

    /**
     * yyyyMMdd
     */
    private String getBirthday() {
        return mIdCardNumber.length() == 15 ? "19" + mIdCardNumber.substring(6, 12) : mIdCardNumber.substring(6, 14);
    }

    private int getBirthYear() {
        return Integer.parseInt(getBirthday().substring(0, 4));
    }

    /**
     * 周岁(按内部时钟的今天)
     */
    public int getAge() {
        String birthday = getBirthday();
        Calendar now = InnerClock.getCurrentCalendar();
        int age = now.get(Calendar.YEAR) - getBirthYear();
        int monthDayNow = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
        int monthDayBirth = Integer.parseInt(birthday.substring(4, 8));
        if (monthDayNow < monthDayBirth) {
            age--;
        }
        return age;
    }

    /**
     * 顺序码末位奇数为"男"，偶数为"女"
     */
    public String getSexName() {
        char c = mIdCardNumber.length() == 15 ? mIdCardNumber.charAt(14) : mIdCardNumber.charAt(16);
        return (c - '0') % 2 == 1 ? "男" : "女";
    }
}

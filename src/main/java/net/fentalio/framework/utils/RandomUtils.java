/*
 * Generates identifiers and random numbers from UUIDs, clock readings and java.util.Random.
 * getRandomId joins a millisecond timestamp, a per-millisecond counter kept in static fields under
 * the class lock, and digits from getRandom, which reseeds one shared Random on each call.
 * getSuperRandomSeed folds a UUID and several clocks into one long through a sign-aware
 * add-or-subtract helper.
 */
package net.fentalio.framework.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;

import java.math.BigDecimal;
import java.util.Random;
import java.util.UUID;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;

public final class RandomUtils {
    public static final int RANDOM_ID_LENGTH = 20;
    private static Random random;
    /**
     * Last timestamp handed out and how many ids have already used it; both are read and written
     * only inside the class lock in getRandomId.
     */
    private static String sLastRandomIdTimestamp;
    private static int sLastRandomIdTimestamp_Count = 0;

    /**
     * Adds slotNo + 1 to the low 64 bits with long wrap-around, so slot 0 gives low bits + 1 and
     * different slots from one base give different UUIDs.
     */
    public static String getFixedUUID(String rrandomUUID, int slotNo) {
        UUID uuid = UUID.fromString(rrandomUUID);
        return new UUID(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits() + slotNo + 1).toString();
    }

    @SuppressLint("NewApi")
    private static final long getRandom(String uuid) {
        // The lock keeps setSeed and the two draws together, so another thread cannot reseed the
        // shared Random between them; equal seeds give equal results.
        synchronized (RandomUtils.class) {
            long seconds = Math.abs(uuid.hashCode()) +
                    SystemClock.elapsedRealtime() +
                    System.currentTimeMillis() +
                    System.nanoTime();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                seconds += SystemClock.elapsedRealtimeNanos();
            if (random == null) {
                random = new Random();
            }
            random.setSeed(seconds);
            // The two draws sum to [0, 2) and are scaled by about 10^18, so a sum of 0.5 gives
            // about 5×10^17 (18 digits), while a tiny sum gives far fewer digits.
            return Math.round((random.nextDouble() + random.nextDouble()) * (Math.pow(10, 18) + seconds));
        }
    }

    public static final String getRandomId(String uuid) {
        return getRandomId(uuid, RANDOM_ID_LENGTH);
    }

    public static final String getRandomId(String uuid, int randomIdLength) {
        String timestamp;
        int count;
        synchronized (RandomUtils.class) {
            // Timestamp and counter are read together under the lock, so calls in the same
            // millisecond get counts 0, 1, 2 and differ even before the random part.
            timestamp = InnerClock.getCurrentDateTime("yyMMddHHmmssSSS");
            if (timestamp.equals(sLastRandomIdTimestamp)) {
                ++sLastRandomIdTimestamp_Count;
            } else {
                sLastRandomIdTimestamp = timestamp;
                sLastRandomIdTimestamp_Count = 0;
            }
            count = sLastRandomIdTimestamp_Count;
        }
        // At the default length 20 and count 0, the result keeps the 15-character timestamp, the
        // '0' and the first four random digits; a larger count leaves fewer random digits.
        timestamp = timestamp + count + getRandom(uuid);
        if (timestamp.length() >= randomIdLength)
            return timestamp.substring(0, randomIdLength);
        LogEx.e("getRandomId位数异常:", uuid, timestamp);
        // Reached only when the counter and random digits together are too short; the retry draws
        // new random digits.
        return getRandomId(uuid, randomIdLength);
    }

    /**
     * 产生前后闭合区间的整形随机数
     *
     * @param MaxNumber 上限数值
     * @param MinNumber 下限数值
     * @return 随机数值
     */
    public static int getRandomIntRange(long seed, final int MaxNumber, final int MinNumber) {
        // nextInt needs a positive bound, so MaxNumber must be at least MinNumber: (seed, 5, 1)
        // draws 0..4 and adds 1 for 1..5, and the same seed always gives the same value.
        return new Random(seed).nextInt(MaxNumber - MinNumber + 1) + MinNumber;
    }

    /**
     * 产生前后闭合区间的整形随机数
     *
     * @param MaxNumber 上限数值
     * @param MinNumber 下限数值
     * @return 随机数值
     */
    public static int getRandomIntRange(final int MaxNumber, final int MinNumber) {
        return new Random().nextInt(MaxNumber - MinNumber + 1) + MinNumber;
    }

    public static final String getRrandomUUID() {
        return UUID.randomUUID().toString();
    }

    public static long getSuperRandomSeed(UUID uuid) {
        //将UUID与多种时钟值依次组合成种子
        long currentTimeMillis = 0;
        long elapsedRealtime = 0;
        long uptimeMillis = 0;
        long nanoTime = 0;
        long currentThreadTimeMillis = 0;
        try {
            long seed = uuid.getLeastSignificantBits();
            seed = getSuperRandomSeed_AutoSubtractOrAdd(seed, uuid.getMostSignificantBits());
            seed = getSuperRandomSeed_AutoSubtractOrAdd(seed, currentTimeMillis = System.currentTimeMillis());
            seed = getSuperRandomSeed_AutoSubtractOrAdd(seed, elapsedRealtime = SystemClock.elapsedRealtime());
            seed = getSuperRandomSeed_AutoSubtractOrAdd(seed, uptimeMillis = SystemClock.uptimeMillis());
            seed = getSuperRandomSeed_AutoSubtractOrAdd(seed, nanoTime = System.nanoTime());
            seed = getSuperRandomSeed_AutoSubtractOrAdd(seed, currentThreadTimeMillis = SystemClock.currentThreadTimeMillis());
            return seed;
        } catch (Exception e) {
            LogEx.e("getSuperRandomSeed居然真的出现Long数值溢出了!!!",
                    "uuid=", uuid.toString(),
                    "currentTimeMillis=",
                    currentTimeMillis,
                    "elapsedRealtime=",
                    elapsedRealtime,
                    "uptimeMillis=",
                    uptimeMillis,
                    "nanoTime=",
                    nanoTime,
                    "currentThreadTimeMillis=",
                    currentThreadTimeMillis,
                    e);
        }
        return System.currentTimeMillis() + SystemClock.elapsedRealtime() + SystemClock.uptimeMillis();
    }

    /**
     * @param a long数值1
     * @param b long数值2
     * @return long数值，溢出时返回a
     */
    private static long getSuperRandomSeed_AutoSubtractOrAdd(long a, long b) {
        BigDecimal a1 = BigDecimal.valueOf(a);
        BigDecimal b1 = BigDecimal.valueOf(b);
        //确保两个Long数值相减，不会出现越界的情况，比如如果直接相减，就有可能最小的变成最大的，最大的变成最小的
        try {
            if (a >= 0 || b >= 0) {
                if (a < 0) {
                    return a1.add(b1).longValueExact();
                } else if (b < 0) {
                    return a1.add(b1).longValueExact();
                } else {//a和b都是非负数
                    return a1.subtract(b1).longValueExact();
                }
            } else {//a和b都是负数
                return a1.subtract(b1).longValueExact();
            }
        } catch (ArithmeticException e) {//如果有溢出，那么会出现此异常
            LogEx.e("getSuperRandomSeed_AutoSubtractOrAdd", "出现Long数值溢出了!!!|a=" + a + "|b=" + b);
        }
        return a;
    }
}

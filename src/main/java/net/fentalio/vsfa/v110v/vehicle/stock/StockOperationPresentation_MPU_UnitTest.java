/*
 * Drives StockOperationPresentation_MPU through hand-built scenarios. The nested Assert throws a
 * RuntimeException on the first count or flag that differs from what is expected. Each scenario
 * gets a fresh instance from getStockOperationPresentation. It keys stock by SKU, status and unit
 * name, and gives SKU1 three units whose ConvertRatio the expected counts treat as a number of 小:
 * by default stock 1, 2, 3 with ratios 1, 2, 3, which is 14 小 in all. Scenarios change use with
 * addUseCount, subtractUseCount or changeUseCount, probe isHadEnoughCount and isHadStock, and read
 * each unit back with getCount. Checks on one instance run in order, so an earlier use affects
 * later answers.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import androidx.annotation.VisibleForTesting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;

public class StockOperationPresentation_MPU_UnitTest
{
    public static void test()
    {
    }

    /**
     * Ratios here are 1, 2, 4 and the only stock is one 大. That one 大 is expected to cover up to 4
     * 小 or 2 中, but not 5 小 or 3 中, and getCount reports 0, 0, 1 while no use is booked.
     */
    private static void testUnit1And0And1NoEnoughCount()
    {
        StockOperationPresentation_MPU stockOperationPresentation_mpu = getStockOperationPresentation(0,0,1,1,2,4);

        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "小"), 0);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "中"), 0);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "大"), 1);

        // With the flag off, a 大 is still expected to be opened for smaller units, since no count
        // here is negative.
        stockOperationPresentation_mpu.setIsEnable负库存拆包(false);
        Assert.assertTrue(stockOperationPresentation_mpu.isHadEnoughCount("SKU1", "正常", "小", 0, 1));
        Assert.assertTrue(stockOperationPresentation_mpu.isHadEnoughCount("SKU1", "正常", "小", 0, 4));
        Assert.assertTrue(stockOperationPresentation_mpu.isHadEnoughCount("SKU1", "正常", "中", 0, 1));
        Assert.assertTrue(stockOperationPresentation_mpu.isHadEnoughCount("SKU1", "正常", "中", 0, 2));
        Assert.assertTrue(stockOperationPresentation_mpu.isHadEnoughCount("SKU1", "正常", "大", 0, 1));

        Assert.assertFalse(stockOperationPresentation_mpu.isHadEnoughCount("SKU1", "正常", "小", 0, 5));
        Assert.assertFalse(stockOperationPresentation_mpu.isHadEnoughCount("SKU1", "正常", "中", 0, 3));
        Assert.assertFalse(stockOperationPresentation_mpu.isHadEnoughCount("SKU1", "正常", "大", 0, 2));

        // Turning the flag on leaves the same three over-limit requests failing.
        stockOperationPresentation_mpu.setIsEnable负库存拆包(true);
        Assert.assertFalse(stockOperationPresentation_mpu.isHadEnoughCount("SKU1", "正常", "小", 0, 5));
        Assert.assertFalse(stockOperationPresentation_mpu.isHadEnoughCount("SKU1", "正常", "中", 0, 3));
        Assert.assertFalse(stockOperationPresentation_mpu.isHadEnoughCount("SKU1", "正常", "大", 0, 2));

    }

    /**
     * Uses 2 小 + 3 中 + 1 大, that is 2 + 6 + 3 = 11 小 of the 14 held, and the expected remainder of
     * 1 小, 1 中 and 0 大 is the other 3.
     */
    private static void testUnit1And2And3NoEnoughCount1()
    {
        StockOperationPresentation_MPU stockOperationPresentation_mpu = getStockOperationPresentation();
        stockOperationPresentation_mpu.addUseCount("SKU1", "正常", "小", "2");
        stockOperationPresentation_mpu.addUseCount("SKU1", "正常", "中", "3");
        stockOperationPresentation_mpu.addUseCount("SKU1", "正常", "大", "1");
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "小"), 1);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "中"), 1);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "大"), 0);

    }

    /**
     * Uses 5 + 6 + 3 = 14 小, the whole stock, so every unit is expected at zero.
     */
    private static void testUnit1And2And3NoEnoughCount2()
    {
        StockOperationPresentation_MPU stockOperationPresentation_mpu = getStockOperationPresentation();
        stockOperationPresentation_mpu.addUseCount("SKU1", "正常", "小", "5");
        stockOperationPresentation_mpu.addUseCount("SKU1", "正常", "中", "3");
        stockOperationPresentation_mpu.addUseCount("SKU1", "正常", "大", "1");
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "小"), 0);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "中"), 0);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "大"), 0);

    }

    /**
     * Uses 8 + 4 + 3 = 15 小 against 14 held, and the shortfall is expected on 大. Its -2 (-6 小)
     * plus 1 小 and 2 中 (5 小) nets -1.
     */
    private static void testUnit1And2And3NoEnoughCount3()
    {
        StockOperationPresentation_MPU stockOperationPresentation_mpu = getStockOperationPresentation();
        stockOperationPresentation_mpu.addUseCount("SKU1", "正常", "小", "8");
        stockOperationPresentation_mpu.addUseCount("SKU1", "正常", "中", "2");
        stockOperationPresentation_mpu.addUseCount("SKU1", "正常", "大", "1");
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "小"), 1);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "中"), 2);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "大"), -2);

    }

    /**
     * 2 小 + 3 中 is 8 小, leaving 6, which is expected as one of each unit (1 + 2 + 3).
     */
    private static void testUnit1And2NoEnoughCount()
    {
        StockOperationPresentation_MPU stockOperationPresentation_mpu = getStockOperationPresentation();
        stockOperationPresentation_mpu.addUseCount("SKU1", "正常", "小", "2");
        stockOperationPresentation_mpu.addUseCount("SKU1", "正常", "中", "3");
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "小"), 1);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "中"), 1);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "大"), 1);
    }

    /**
     * The one missing 小 is expected to come from one 中 worth 2 小: 1 + 2 - 2 leaves 1 小, 中 drops to
     * 1, and 大 is untouched.
     */
    private static void testUnit1NoEnoughCount()
    {
        StockOperationPresentation_MPU stockOperationPresentation_mpu = getStockOperationPresentation();
        stockOperationPresentation_mpu.addUseCount("SKU1", "正常", "小", "2");
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "小"), 1);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "中"), 1);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "大"), 3);
    }

    /**
     * One 中 short, and one 大 (3 小) is not a whole number of 中. The expected counts open two 大 into
     * 3 中, so 中 = 2 + 3 - 3 = 2 and 大 = 1.
     */
    private static void testUnit2NoEnoughCount()
    {
        StockOperationPresentation_MPU stockOperationPresentation_mpu = getStockOperationPresentation();
        stockOperationPresentation_mpu.addUseCount("SKU1", "正常", "中", "3");
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "小"), 1);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "中"), 2);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "大"), 1);
    }

    /**
     * Smaller units are not expected to be combined upward. Using 4 大 from 3 leaves 大 at -1 while
     * 小 and 中 keep 1 and 2, even though the 14 小 held exceed the 12 that 4 大 equal.
     */
    private static void testUnit3NoEnoughCount()
    {
        StockOperationPresentation_MPU stockOperationPresentation_mpu = getStockOperationPresentation();
        stockOperationPresentation_mpu.addUseCount("SKU1", "正常", "大", "4");
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "小"), 1);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "中"), 2);
        Assert.assertEquals(stockOperationPresentation_mpu.getCount("SKU1", "正常", "大"), -1);
    }

    /**
     * Minimal checks that throw an unchecked exception on mismatch, so the first failing check
     * ends the run and a passing run reports nothing.
     */
    private static class Assert
    {
        public static void assertTrue(boolean value)
        {
            if (!value)
            {
                throw new RuntimeException();
            }
        }

        public static void assertFalse(boolean value)
        {
            if (value)
            {
                throw new RuntimeException();
            }
        }

        /**
         * The actual value comes first and the expected one second, and the message shows both;
         * callers pass getCount as the first argument.
         */
        public static void assertEquals(int result, int expect)
        {
            if (result != expect)
            {
                throw new RuntimeException("实际=" + result + ";预期=" + expect);
            }
        }
    }

    /**
     * The factory stocks only SKU1 with status 正常, so any other SKU or status is expected to
     * report no stock.
     */
    private static void testIsHadStock()
    {
        StockOperationPresentation_MPU StockOperationPresentation_MPU = getStockOperationPresentation();

        Assert.assertTrue(StockOperationPresentation_MPU.isHadStock("SKU1", "正常"));
        Assert.assertFalse(StockOperationPresentation_MPU.isHadStock("SKU1", "临期"));

        Assert.assertFalse(StockOperationPresentation_MPU.isHadStock("SKU2", "正常"));
        Assert.assertFalse(StockOperationPresentation_MPU.isHadStock("SKU2", "临期"));
    }

    private static void testIsHadStock_NegativeStock()
    {
        {
            // No count in these rows is positive, and each row must report no stock for any SKU or
            // status.
            int[][] data = new int[][]{
                    new int[]{-1, -1, -1},//都小于0时
                    new int[]{-1, 0, 0},
                    new int[]{0, -1, 0},
                    new int[]{0, 0, -1},
            };
            for (int[] row : data)
            {
                StockOperationPresentation_MPU StockOperationPresentation_MPU = getStockOperationPresentation(row[0], row[1], row[2]);

                Assert.assertFalse(StockOperationPresentation_MPU.isHadStock("SKU1", "正常"));
                Assert.assertFalse(StockOperationPresentation_MPU.isHadStock("SKU1", "临期"));
                Assert.assertFalse(StockOperationPresentation_MPU.isHadStock("SKU2", "正常"));
                Assert.assertFalse(StockOperationPresentation_MPU.isHadStock("SKU2", "临期"));
            }
        }

        {
            // Each row has at least one positive unit count, and SKU1 正常 must report stock even
            // when the total in 小 is zero or less. For example, -3, 0, 1 totals 0, and 1, 0, -1
            // totals 1 - 3 = -2.
            int[][] data = new int[][]{
                    new int[]{-3, 0, 1},
                    new int[]{0, -3, 2},
                    new int[]{1, 0, -1},
                    new int[]{-1, 1, 0},
                    new int[]{0, -1, 1},

            };
            for (int[] row : data)
            {
                StockOperationPresentation_MPU StockOperationPresentation_MPU = getStockOperationPresentation(row[0], row[1], row[2]);

                Assert.assertTrue(StockOperationPresentation_MPU.isHadStock("SKU1", "正常"));
                Assert.assertFalse(StockOperationPresentation_MPU.isHadStock("SKU1", "临期"));
                Assert.assertFalse(StockOperationPresentation_MPU.isHadStock("SKU2", "正常"));
                Assert.assertFalse(StockOperationPresentation_MPU.isHadStock("SKU2", "临期"));
            }
        }

    }

    /**
     * On the default stock of 14 小, a use of 8 小 is available up front.
     */
    private static void testIsHadEnoughCount()
    {
        StockOperationPresentation_MPU StockOperationPresentation_MPU = getStockOperationPresentation();
        Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 0, 8));

        StockOperationPresentation_MPU.addUseCount("SKU1", "正常", "小", "8");
        Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 8, 0));//不会改变库存

        // The fourth argument matches the 8 already booked and the fifth is the new amount. Moving
        // to 7, 9 or 10 passes but 12 fails, although 12 is below the 14 小 held, so the answer is
        // not the total in 小 alone.
        Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 8, 7));
        Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 8, 9));

        Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 8, 10));
        Assert.assertFalse(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 8, 12));

        // With 8 小 booked, 6 小 remain, yet only one 中 is expected to fit, not two (4 小).
        Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "中", 0, 1));
        Assert.assertFalse(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "中", 0, 2));

    }

    private static void testIsHadEnoughCount_NegativeStock()
    {
        {
            // Stock -3, 0, 2 nets 3 小. With the flag on, the negative 小 is expected to be covered
            // by opening both 大 into 3 中: using 1 小 leaves 0, 1, 0, and using 3 leaves all zero.
            StockOperationPresentation_MPU StockOperationPresentation_MPU = getStockOperationPresentation(-3, 0, 2);

            Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 0, 1));//小=-3满足
            assertEquals(StockOperationPresentation_MPU, new int[]{1, 0, 0}, new int[]{0, 1, 0});
            Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 0, 3));//小=-3满足
            assertEquals(StockOperationPresentation_MPU, new int[]{3, 0, 0}, new int[]{0, 0, 0});
            Assert.assertFalse(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 0, 4));
            assertEquals(StockOperationPresentation_MPU, new int[]{4, 0, 0}, new int[]{1, 2, -2});//按拆包规则
            // With the flag off, the same 4 小 leaves 小 at -3 - 4 = -7 and 大 unopened at 2. The
            // flag is turned back on at once because the later checks in this block expect
            // opening.
            StockOperationPresentation_MPU.setIsEnable负库存拆包(false);
            Assert.assertFalse(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 0, 4));//小=-7不满足
            assertEquals(StockOperationPresentation_MPU, new int[]{4, 0, 0}, new int[]{-7, 0, 2});//按不拆包的负库存规则
            StockOperationPresentation_MPU.setIsEnable负库存拆包(true);

            // A 中 use opens 大 even though 小 stays at -3: one 中 leaves -3, 2, 0, meaning two 大
            // became three 中.
            Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "中", 0, 1));
            assertEquals(StockOperationPresentation_MPU, new int[]{0, 1, 0}, new int[]{-3, 2, 0});
            Assert.assertFalse(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "中", 0, 4));
            assertEquals(StockOperationPresentation_MPU, new int[]{0, 4, 0}, new int[]{-3, 2, -2});//按拆包规则

            // A 大 request is met from 大 alone, so 2 - 1 leaves 1 and nothing is opened.
            Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "大", 0, 1));//大=1满足
            assertEquals(StockOperationPresentation_MPU, new int[]{0, 0, 1}, new int[]{-3, 0, 1});//这时不会拆包
            Assert.assertFalse(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "大", 0, 3));//大=-1不满足
            assertEquals(StockOperationPresentation_MPU, new int[]{0, 0, 3}, new int[]{-3, 0, -1});
        }
        {
            // Stock 3, -1, 2 nets 3 - 2 + 6 = 7 小, so up to 7 小 fits. Exactly 3 小 needs no opening
            // and leaves 中 at -1.
            StockOperationPresentation_MPU StockOperationPresentation_MPU = getStockOperationPresentation(3, -1, 2);

            Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 0, 3));//小=3满足
            assertEquals(StockOperationPresentation_MPU, new int[]{3, 0, 0}, new int[]{0, -1, 2});//正好差0个小，这时不会拆包
            Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 0, 4));
            assertEquals(StockOperationPresentation_MPU, new int[]{4, 0, 0}, new int[]{1, 1, 0});//按正常库存规矩
            Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 0, 7));
            assertEquals(StockOperationPresentation_MPU, new int[]{7, 0, 0}, new int[]{0, 0, 0});//按正常库存规矩
            Assert.assertFalse(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 0, 8));
            assertEquals(StockOperationPresentation_MPU, new int[]{8, 0, 0}, new int[]{1, 2, -2});//按拆包规则

            // For 中, the -1 plus the request is covered by two 大 worth 3 中. One 中 leaves 1 and 大
            // 0, two leave 0, and three go short to 2 and -2.
            Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "中", 0, 1));
            assertEquals(StockOperationPresentation_MPU, new int[]{0, 1, 0}, new int[]{3, 1, 0});
            Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "中", 0, 2));//中=0满足
            assertEquals(StockOperationPresentation_MPU, new int[]{0, 2, 0}, new int[]{3, 0, 0});
            Assert.assertFalse(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "中", 0, 3));
            assertEquals(StockOperationPresentation_MPU, new int[]{0, 3, 0}, new int[]{3, 2, -2});//按拆包规则

            // 大 requests draw only on 大 and leave the negative 中 as it is.
            Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "大", 0, 2));//大=2满足
            assertEquals(StockOperationPresentation_MPU, new int[]{0, 0, 2}, new int[]{3, -1, 0});//正好差0个大
            Assert.assertFalse(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "大", 0, 3));//大=-1不足
            assertEquals(StockOperationPresentation_MPU, new int[]{0, 0, 3}, new int[]{3, -1, -1});//按正常库存规矩
        }
        {
            // With 大 at -1, the expected counts 1, 2, -3 for one 中 show two 大 opened into 3 中, and
            // the request fails because 大 ends below zero.
            StockOperationPresentation_MPU StockOperationPresentation_MPU = getStockOperationPresentation(1, 0, -1);

            Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 0, 1));//小=1满足
            assertEquals(StockOperationPresentation_MPU, new int[]{1, 0, 0}, new int[]{0, 0, -1});//正好差0个小，这时不会拆包
            Assert.assertFalse(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "中", 0, 1));
            assertEquals(StockOperationPresentation_MPU, new int[]{0, 1, 0}, new int[]{1, 2, -3});//按拆包规则
            Assert.assertFalse(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "大", 0, 1));//大=-2不满足
            assertEquals(StockOperationPresentation_MPU, new int[]{0, 0, 1}, new int[]{1, 0, -2});
        }
        {
            // Every count is negative, so no unit is expected to supply even one of itself.
            StockOperationPresentation_MPU StockOperationPresentation_MPU = getStockOperationPresentation(-1, -1, -1);
            Assert.assertFalse(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 0, 1));
            Assert.assertFalse(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "中", 0, 1));
            Assert.assertFalse(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "大", 0, 1));
        }
    }

    //临时加上使用量，核对各单位的数量，再撤回使用量
    private static void assertEquals(StockOperationPresentation_MPU StockOperationPresentation_MPU, int[] realCount, int[] nativeCount)
    {
        // realCount and nativeCount are indexed 小, 中, 大, and all three uses are booked before any
        // count is read.
        StockOperationPresentation_MPU.addUseCount("SKU1", "正常", "小", realCount[0]);
        StockOperationPresentation_MPU.addUseCount("SKU1", "正常", "中", realCount[1]);
        StockOperationPresentation_MPU.addUseCount("SKU1", "正常", "大", realCount[2]);

        Assert.assertEquals(StockOperationPresentation_MPU.getCount("SKU1", "正常", "小"), nativeCount[0]);
        Assert.assertEquals(StockOperationPresentation_MPU.getCount("SKU1", "正常", "中"), nativeCount[1]);
        Assert.assertEquals(StockOperationPresentation_MPU.getCount("SKU1", "正常", "大"), nativeCount[2]);

        // Subtracting the same amounts returns the booked use to where it was, which the caller's
        // next probe relies on; testAddUseCountAndSubtractUseCount checks this round trip.
        StockOperationPresentation_MPU.subtractUseCount("SKU1", "正常", "小", realCount[0]);
        StockOperationPresentation_MPU.subtractUseCount("SKU1", "正常", "中", realCount[1]);
        StockOperationPresentation_MPU.subtractUseCount("SKU1", "正常", "大", realCount[2]);

    }

    /**
     * Each changeUseCount follows an isHadEnoughCount with the same arguments and is expected to
     * give the same answer: 7 to 8 小 fits, 8 to 12 does not.
     */
    private static void testChangeUseCount()
    {
        StockOperationPresentation_MPU StockOperationPresentation_MPU = getStockOperationPresentation();

        StockOperationPresentation_MPU.addUseCount("SKU1", "正常", "小", "7");
        Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 7, 8));
        Assert.assertTrue(StockOperationPresentation_MPU.changeUseCount("SKU1", "正常", "小", 7, 8));

        Assert.assertFalse(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 8, 12));
        Assert.assertFalse(StockOperationPresentation_MPU.changeUseCount("SKU1", "正常", "小", 8, 12));

        // Lowering a use from 12 to 8 is expected to pass.
        Assert.assertTrue(StockOperationPresentation_MPU.isHadEnoughCount("SKU1", "正常", "小", 12, 8));

    }

    /**
     * Default scenario: stock 1, 2, 3 with ratios 1, 2, 3, which is 14 小 in all.
     */
    private static StockOperationPresentation_MPU getStockOperationPresentation()
    {
        return getStockOperationPresentation(1, 2, 3);
    }

    /**
     * Keeps the ratios at 1, 2, 3 and varies only the stock.
     */
    @VisibleForTesting
    private static StockOperationPresentation_MPU getStockOperationPresentation(int count小, int count中, int count大)
    {
        return getStockOperationPresentation(count小, count中, count大, 1, 2, 3);
    }

    /**
     * Builds new maps and a new instance on every call, so no two scenarios share state.
     */
    @VisibleForTesting
    private static StockOperationPresentation_MPU getStockOperationPresentation(int count小, int count中, int count大,
                                                                                int ConvertRatio小, int ConvertRatio中, int ConvertRatio大)
    {
        // Keys join SKU, status and unit name with no separator, and only SKU1 with 正常 gets
        // entries.
        Map<String, Integer> stockMap = new HashMap<>();
        stockMap.put("SKU1正常小", count小);
        stockMap.put("SKU1正常中", count中);
        stockMap.put("SKU1正常大", count大);

        Map<String, List<ProductUnitEntity>> unitMap = new HashMap<>();
        // Units are listed 小, 中, 大, and each ConvertRatio is stored as a string built from the
        // int.
        unitMap.put("SKU1", Arrays.asList(getUnit("小", ConvertRatio小 + ""), getUnit("中", ConvertRatio中 + ""), getUnit("大", ConvertRatio大 + "")));
        return new StockOperationPresentation_MPU("TEST_ONLY", stockMap, unitMap);
    }

    private static ProductUnitEntity getUnit(String unitName, String ConvertRatio)
    {
        ProductUnitEntity productUnitEntity = new ProductUnitEntity();
        productUnitEntity.setValue("ProductID", unitName);
        productUnitEntity.setValue("ConvertRatio", ConvertRatio);
        return productUnitEntity;
    }

    /**
     * Adding and then subtracting the same 9 小, more than the 1 小 on hand, is expected to restore
     * the original 1, 2, 3.
     */
    private static void testAddUseCountAndSubtractUseCount()
    {
        StockOperationPresentation_MPU StockOperationPresentation_MPU = getStockOperationPresentation();
        StockOperationPresentation_MPU.addUseCount("SKU1", "正常", "小", "9");
        StockOperationPresentation_MPU.subtractUseCount("SKU1", "正常", "小", "9");

        Assert.assertEquals(StockOperationPresentation_MPU.getCount("SKU1", "正常", "小"), 1);
        Assert.assertEquals(StockOperationPresentation_MPU.getCount("SKU1", "正常", "中"), 2);
        Assert.assertEquals(StockOperationPresentation_MPU.getCount("SKU1", "正常", "大"), 3);
    }

}
